#!/bin/sh
# Builds the stand-in libcpnative.so (cpnative.c beside this script) into the given directory,
# by default target/native. The Maven build runs it; see README.md.
set -e
out="${1:-target/native}"
mkdir -p "$out"
exec gcc -shared -fPIC -O2 -Wall -Wextra -fvisibility=hidden -pthread \
	-o "$out/libcpnative.so" "$(dirname "$0")/cpnative.c"
