/*
 * A Guava idle service that owns the single ServiceModel and saves it to universal storage as one
 * JSON string. At startup it waits for storage, then reads the stored model back and restores it.
 * It saves on request, on deauthorize and at shutdown. The custom Gson adapters keep alerts by
 * class and enums by class and constant name.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.alert.Alert;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.lang.reflect.Type;

/**
 * Owns the one {@link ServiceModel}. It reads the model back from the UDB at start and writes it
 * there, as JSON under {@link #KEY}, on each save and at stop.
 */
@Singleton
public class ServiceModelService extends AbstractIdleService implements IServiceModel {
    private static final Logger log = LoggerFactory.getLogger(ServiceModelService.class, "MODEL:: ");

    static final String KEY = "SERVICE_MODEL";

    /** Alerts are kept by class, and an enum (the reauthorize error) by class and name. */
    private static final Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(Alert.class, new AlertJson())
        .registerTypeHierarchyAdapter(Enum.class, new EnumJson())
        .create();

    private final UniversalStorageService storageService;
    /**
     * The model's saver points back to this service's save, so ServiceModel.save and
     * IServiceModel.save write the same way.
     */
    private final ServiceModel model = new ServiceModel(this::save);
    /**
     * Only one save at a time serializes and stores the model. Each write therefore holds a model
     * snapshot taken when that save started writing.
     */
    private final Object writeLock = new Object();

    @Inject
    ServiceModelService(UniversalStorageService storageService) {
        this.storageService = storageService;
    }

    @Override
    protected void startUp() throws Exception {
        // Storage must be running before it is read. Without this wait, the stored model could be
        // missed and the defaults kept.
        storageService.awaitRunning();
        storageService.addDependentService(this);
        // If nothing is stored, the defaults from ServiceModel's field initializers are kept. Bad
        // JSON, or an unknown alert or enum class, throws here, and the exception leaves startUp.
        storageService.getPropertyString(KEY).ifPresent(json -> model.restore(gson.fromJson(json, ServiceModel.class)));
        log.info("Loaded {}", model);
    }

    @Override
    protected void shutDown() throws Exception {
        // Saving at shutdown keeps changes that were made without an explicit save.
        save();
    }

    /**
     * The model itself, which {@code CPService.getModel()} hands out.
     */
    public ServiceModel getModel() {
        return model;
    }

    @Override
    public void save() {
        synchronized (writeLock) {
            // The JSON is built from the live model inside the lock, so volatile fields changing
            // at the same time may mix old and new values in one write.
            storageService.setPropertyString(KEY, gson.toJson(model));
        }
    }

    /**
     * The device is no longer authorized: drop the authorized state and save.
     */
    @Override
    public void deauthorize() {
        // Saved right away, so a restart cannot bring back the authorized state.
        model.deauthorize();
        save();
    }

    @Override
    public AppState getAppState() {
        return model.getAppState();
    }

    @Override
    public SocialNetworkModel getSocialNetworkModel() {
        return model.getSocial();
    }

    @Override
    public ReplaceDeviceModel getReplaceDeviceModel() {
        return model.getReplaceDeviceModel();
    }

    @Override
    public AlertModel getAlerts() {
        return model.getAlerts();
    }

    @Override
    public PeerNetwork getPeerNetwork() {
        return model.getPeerNetwork();
    }

    @Override
    public boolean isAuthorized() {
        return model.isAuthorized();
    }

    @Override
    public void log(Logger log) {
        log.info("{}", model);
        log.info("{}", model.getAppState());
        log.info("{}", model.getSocial());
        log.info("{}", model.getAlerts());
        log.info("{}", model.getReplaceDeviceModel());
    }

    private static final class AlertJson implements JsonSerializer<Alert>, JsonDeserializer<Alert> {
        @Override
        public JsonElement serialize(Alert alert, Type type, JsonSerializationContext context) {
            // Only the class name is written, so anything an alert holds beyond its class is not
            // kept across a restart.
            return new JsonPrimitive(alert.getClass().getName());
        }

        @Override
        public Alert deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            try {
                // The class must be an Alert with a no-argument constructor. Otherwise the lookup
                // or cast fails and is reported as a JSON parse error.
                return Class.forName(json.getAsString()).asSubclass(Alert.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new JsonParseException("Unknown alert " + json, e);
            }
        }
    }

    private static final class EnumJson implements JsonSerializer<Enum<?>>, JsonDeserializer<Enum<?>> {
        @Override
        public JsonElement serialize(Enum<?> value, Type type, JsonSerializationContext context) {
            final JsonObject json = new JsonObject();
            // getDeclaringClass gives the enum type itself even for a constant that has its own
            // body. Without it, such a constant would be stored under its anonymous class and
            // could not be read back.
            json.addProperty("type", value.getDeclaringClass().getName());
            json.addProperty("name", value.name());
            return json;
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Enum<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            final JsonObject object = json.getAsJsonObject();
            try {
                final Class<? extends Enum> enumType = Class.forName(object.get("type").getAsString()).asSubclass(Enum.class);
                // A stored name that is no longer a constant of the enum makes valueOf throw
                // IllegalArgumentException. That exception is not caught here.
                return Enum.valueOf(enumType, object.get("name").getAsString());
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new JsonParseException("Unknown enum " + json, e);
            }
        }
    }
}
