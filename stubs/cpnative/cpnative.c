/*
 * Stand-in for the product's Linux native library libcpnative.so, which the agent loads through JNA
 * under the name "cpnative" (com.renrilin.os.CPNative with the interfaces LinuxCPNative and
 * UawCPNative). It exports exactly the functions those interfaces declare and does their work on
 * this machine:
 *  - SetLogCallbackHandler / SetUawLogCallbackHandler: where the library's own log lines go
 *    (level 0 error, 1 warn, 2 info, 3 debug); NULL stops them.
 *  - GetActiveConsoleUserHomeDirectory / FreeString: the home directory of the user logged in on the
 *    console, from the login records (utmp) and the password database, or NULL.
 *  - The user-activity watcher: a thread that reports the user absent once none of the user's
 *    terminals has been used for the idle delay (the idle time `w` shows), present again on use of
 *    one, and that obeys a forced status until it expires or is cleared.
 * Built by stubs/cpnative/build.sh (run by the Maven build) into target/native/libcpnative.so.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <utmpx.h>

#define EXPORT __attribute__((visibility("default")))

enum { LOG_ERROR = 0, LOG_WARN = 1, LOG_INFO = 2, LOG_DEBUG = 3 };

typedef void (*log_callback)(int level, const char *message);
typedef void (*state_callback)(int active);

/* ---- logging ---- */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static log_callback main_log;
static log_callback uaw_log;

static void log_to(log_callback *slot, int level, const char *fmt, ...) {
	char message[512];
	va_list args;
	va_start(args, fmt);
	vsnprintf(message, sizeof message, fmt, args);
	va_end(args);
	pthread_mutex_lock(&log_lock);
	log_callback callback = *slot;
	pthread_mutex_unlock(&log_lock);
	if (callback != NULL) {
		callback(level, message);
	}
}

EXPORT void SetLogCallbackHandler(log_callback callback) {
	pthread_mutex_lock(&log_lock);
	main_log = callback;
	pthread_mutex_unlock(&log_lock);
}

EXPORT void SetUawLogCallbackHandler(log_callback callback) {
	pthread_mutex_lock(&log_lock);
	uaw_log = callback;
	pthread_mutex_unlock(&log_lock);
}

/* ---- login records ---- */

/* getutxent() keeps one cursor per process, so every walk of the records holds this lock. */
static pthread_mutex_t utmp_lock = PTHREAD_MUTEX_INITIALIZER;

static void copy_field(char *dst, size_t size, const char *src, size_t src_len) {
	size_t n = strnlen(src, src_len);
	if (n >= size) {
		n = size - 1;
	}
	memcpy(dst, src, n);
	dst[n] = '\0';
}

/* A record of a session that still runs (stale records of ended sessions are skipped). */
static int is_live_session(const struct utmpx *ut) {
	if (ut->ut_type != USER_PROCESS || ut->ut_user[0] == '\0') {
		return 0;
	}
	return ut->ut_pid <= 0 || kill(ut->ut_pid, 0) == 0 || errno != ESRCH;
}

/*
 * The user on the console: the session on the active virtual terminal, else a local display
 * (":0"), else one on "console"; among equals the latest login. Returns 0 when there is none.
 */
static int find_console_user(char *user, size_t size) {
	char active[64] = "";
	FILE *f = fopen("/sys/class/tty/tty0/active", "r");
	if (f != NULL) {
		if (fgets(active, sizeof active, f) != NULL) {
			active[strcspn(active, "\n")] = '\0';
		}
		fclose(f);
	}
	int best_rank = 0;
	long best_login = 0;
	pthread_mutex_lock(&utmp_lock);
	setutxent();
	struct utmpx *ut;
	while ((ut = getutxent()) != NULL) {
		if (!is_live_session(ut)) {
			continue;
		}
		char line[sizeof ut->ut_line + 1];
		copy_field(line, sizeof line, ut->ut_line, sizeof ut->ut_line);
		int rank = 0;
		if (active[0] != '\0' && strcmp(line, active) == 0) {
			rank = 3;
		} else if (line[0] == ':' || ut->ut_host[0] == ':') {
			rank = 2;
		} else if (strcmp(line, "console") == 0) {
			rank = 1;
		}
		long login = (long) ut->ut_tv.tv_sec;
		if (rank > best_rank || (rank > 0 && rank == best_rank && login > best_login)) {
			best_rank = rank;
			best_login = login;
			copy_field(user, size, ut->ut_user, sizeof ut->ut_user);
		}
	}
	endutxent();
	pthread_mutex_unlock(&utmp_lock);
	return best_rank > 0;
}

/* Latest use (access time, ms) of any terminal of the user's live sessions; 0 if none. */
static long long last_terminal_use(const char *user) {
	long long latest = 0;
	pthread_mutex_lock(&utmp_lock);
	setutxent();
	struct utmpx *ut;
	while ((ut = getutxent()) != NULL) {
		if (!is_live_session(ut) || strncmp(ut->ut_user, user, sizeof ut->ut_user) != 0) {
			continue;
		}
		char line[sizeof ut->ut_line + 1];
		copy_field(line, sizeof line, ut->ut_line, sizeof ut->ut_line);
		char path[sizeof line + 8];
		snprintf(path, sizeof path, "/dev/%s", line);
		struct stat st;
		if (line[0] != ':' && stat(path, &st) == 0) {
			long long used = st.st_atim.tv_sec * 1000LL + st.st_atim.tv_nsec / 1000000;
			if (used > latest) {
				latest = used;
			}
		}
	}
	endutxent();
	pthread_mutex_unlock(&utmp_lock);
	return latest;
}

EXPORT char *GetActiveConsoleUserHomeDirectory(void) {
	char user[64];
	if (!find_console_user(user, sizeof user)) {
		log_to(&main_log, LOG_DEBUG, "No user is logged in on the console.");
		return NULL;
	}
	struct passwd pw, *found = NULL;
	char buffer[4096];
	if (getpwnam_r(user, &pw, buffer, sizeof buffer, &found) != 0 || found == NULL || pw.pw_dir == NULL) {
		log_to(&main_log, LOG_WARN, "Console user %s has no entry in the password database.", user);
		return NULL;
	}
	log_to(&main_log, LOG_DEBUG, "Console user %s has home %s.", user, pw.pw_dir);
	return strdup(pw.pw_dir);
}

EXPORT void FreeString(char *string) {
	free(string);
}

/* ---- user-activity watcher ---- */

#define POLL_MS 250

static pthread_mutex_t uaw_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t uaw_wake;
static pthread_once_t uaw_once = PTHREAD_ONCE_INIT;
static pthread_t watcher;
static int running;
static unsigned long generation;   /* each start runs its own loop until the next stop */
static int watch_console_user;      /* root install: the console user; else this process's user */
static int idle_delay_seconds = 600;
static state_callback state_handler;
static int forced;                  /* a forced status is in force */
static int forced_present;
static long long forced_until_ms;   /* 0: until cleared */
static long long baseline_ms;       /* activity is counted from the watcher's start */
static int reported;                /* the status last reported (or assumed at start) */

static long long now_ms(clockid_t clock) {
	struct timespec ts;
	clock_gettime(clock, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void init_wake(void) {
	pthread_condattr_t attr;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&uaw_wake, &attr);
	pthread_condattr_destroy(&attr);
}

/* The watched user's last activity (wall clock, ms). Called without uaw_lock held. */
static long long last_activity(int console_user) {
	char user[64];
	if (console_user) {
		if (!find_console_user(user, sizeof user)) {
			return 0;
		}
	} else {
		struct passwd pw, *found = NULL;
		char buffer[4096];
		if (getpwuid_r(geteuid(), &pw, buffer, sizeof buffer, &found) != 0 || found == NULL) {
			return 0;
		}
		copy_field(user, sizeof user, pw.pw_name, sizeof user);
	}
	return last_terminal_use(user);
}

static void *watch(void *arg) {
	unsigned long mine = (unsigned long) (uintptr_t) arg;
	pthread_mutex_lock(&uaw_lock);
	while (running && generation == mine) {
		long long now = now_ms(CLOCK_REALTIME);
		if (forced && forced_until_ms != 0 && now >= forced_until_ms) {
			forced = 0;
			log_to(&uaw_log, LOG_INFO, "Forced user status expired.");
		}
		int present;
		if (forced) {
			present = forced_present;
		} else {
			int console_user = watch_console_user;
			pthread_mutex_unlock(&uaw_lock);
			long long last = last_activity(console_user);
			pthread_mutex_lock(&uaw_lock);
			if (last < baseline_ms) {
				last = baseline_ms;
			}
			present = now - last < idle_delay_seconds * 1000LL;
		}
		if (present != reported && running && generation == mine) {
			reported = present;
			state_callback handler = state_handler;
			pthread_mutex_unlock(&uaw_lock);
			log_to(&uaw_log, LOG_INFO, "User is %s.", present ? "present" : "absent");
			if (handler != NULL) {
				handler(present);
			}
			pthread_mutex_lock(&uaw_lock);
			continue;
		}
		struct timespec until;
		clock_gettime(CLOCK_MONOTONIC, &until);
		until.tv_nsec += POLL_MS * 1000000L;
		if (until.tv_nsec >= 1000000000L) {
			until.tv_sec++;
			until.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&uaw_wake, &uaw_lock, &until);
	}
	pthread_mutex_unlock(&uaw_lock);
	return NULL;
}

EXPORT void StartUserActivityWatcher(int isRootInstall) {
	pthread_once(&uaw_once, init_wake);
	pthread_mutex_lock(&uaw_lock);
	if (running) {
		pthread_mutex_unlock(&uaw_lock);
		log_to(&uaw_log, LOG_DEBUG, "User activity watcher is already running.");
		return;
	}
	watch_console_user = isRootInstall != 0;
	baseline_ms = now_ms(CLOCK_REALTIME);
	reported = 1;
	generation++;
	int error = pthread_create(&watcher, NULL, watch, (void *) (uintptr_t) generation);
	running = error == 0;
	int idle = idle_delay_seconds;
	pthread_mutex_unlock(&uaw_lock);
	if (error != 0) {
		log_to(&uaw_log, LOG_ERROR, "Unable to start the user activity watcher: %s", strerror(error));
	} else {
		log_to(&uaw_log, LOG_INFO, "User activity watcher started for %s, idle delay %d s.",
				isRootInstall ? "the console user" : "this user", idle);
	}
}

EXPORT void StopUserActivityWatcher(void) {
	pthread_once(&uaw_once, init_wake);
	pthread_mutex_lock(&uaw_lock);
	if (!running) {
		pthread_mutex_unlock(&uaw_lock);
		return;
	}
	running = 0;
	generation++;
	pthread_t thread = watcher;
	pthread_cond_broadcast(&uaw_wake);
	pthread_mutex_unlock(&uaw_lock);
	if (pthread_equal(thread, pthread_self())) {
		pthread_detach(thread);  /* stopped from the state handler: the loop ends on its return */
	} else {
		pthread_join(thread, NULL);
	}
	log_to(&uaw_log, LOG_INFO, "User activity watcher stopped.");
}

EXPORT void SetUserActivityStateChangedHandler(state_callback handler) {
	pthread_mutex_lock(&uaw_lock);
	state_handler = handler;
	pthread_mutex_unlock(&uaw_lock);
}

EXPORT void SetUserActivityWatcherIdleDelay(int seconds) {
	if (seconds <= 0) {
		log_to(&uaw_log, LOG_WARN, "Ignoring idle delay of %d s.", seconds);
		return;
	}
	pthread_once(&uaw_once, init_wake);
	pthread_mutex_lock(&uaw_lock);
	idle_delay_seconds = seconds;
	pthread_cond_broadcast(&uaw_wake);
	pthread_mutex_unlock(&uaw_lock);
	log_to(&uaw_log, LOG_DEBUG, "Idle delay set to %d s.", seconds);
}

/* Holds the status for the given seconds, or until cleared when seconds is 0 or less. */
EXPORT void ForceUserActivityWatcherStatus(int isPresent, int seconds) {
	pthread_once(&uaw_once, init_wake);
	pthread_mutex_lock(&uaw_lock);
	forced = 1;
	forced_present = isPresent != 0;
	forced_until_ms = seconds > 0 ? now_ms(CLOCK_REALTIME) + seconds * 1000LL : 0;
	pthread_cond_broadcast(&uaw_wake);
	pthread_mutex_unlock(&uaw_lock);
	log_to(&uaw_log, LOG_INFO, "User status forced to %s for %d s.", isPresent ? "present" : "absent", seconds);
}

EXPORT void ForceUserActivityWatcherClear(void) {
	pthread_once(&uaw_once, init_wake);
	pthread_mutex_lock(&uaw_lock);
	forced = 0;
	pthread_cond_broadcast(&uaw_wake);
	pthread_mutex_unlock(&uaw_lock);
	log_to(&uaw_log, LOG_INFO, "Forced user status cleared.");
}
