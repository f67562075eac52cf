/* Stand-in for the discovery-service OData client: an in-process client over an in-memory store. */
package com.telmerex.odata.delivery.configuration;

import com.telmerex.odata.client.BasicODataClientComponentsProvider;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.client.ODataClientQuery;
import com.telmerex.odata.client.exception.ODataClientRuntimeException;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.Environment;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates clients whose entities live in a process-wide in-memory store, one per service URI:
 * clients made for the same URI see the same entities. A new store holds the environment
 * "DefaultEnvironment", as a fresh discovery service does.
 */
public class ODataClientFactoryImpl implements ODataClientFactory {

    static final String DEFAULT_ENVIRONMENT_ID = "DefaultEnvironment";

    private static final Map<String, List<Object>> STORES = new ConcurrentHashMap<>();

    /**
     * @throws ODataClientRuntimeException if the provider's properties hold no service URI
     */
    @Override
    public ODataClient create(BasicODataClientComponentsProvider provider) {
        String serviceUri = provider.getClientProperties() == null
                ? null : provider.getClientProperties().getProperty(ClientPropertiesBuilder.SERVICE_URI);
        if (serviceUri == null || serviceUri.trim().isEmpty()) {
            throw new ODataClientRuntimeException("No service URI configured for the OData client");
        }
        String key = serviceUri.trim().replaceAll("/+$", "");
        return new InMemoryClient(STORES.computeIfAbsent(key, k -> newStore()));
    }

    private static List<Object> newStore() {
        Environment environment = new Environment();
        environment.setId(DEFAULT_ENVIRONMENT_ID);
        environment.setName(DEFAULT_ENVIRONMENT_ID);
        List<Object> store = new ArrayList<>();
        store.add(environment);
        return store;
    }

    /**
     * Client over one store. Capabilities get their last update time set when stored.
     */
    private static final class InMemoryClient implements ODataClient {

        private final List<Object> store;

        InMemoryClient(List<Object> store) {
            this.store = store;
        }

        @Override
        public List<?> getEntities(ODataClientQuery query) {
            List<Object> matches = new ArrayList<>();
            synchronized (store) {
                for (Object entity : store) {
                    if (matches(entity, query)) {
                        matches.add(entity);
                    }
                }
            }
            return matches;
        }

        @Override
        public Object getEntity(ODataClientQuery query) {
            List<?> matches = getEntities(query);
            return matches.isEmpty() ? null : matches.get(0);
        }

        @Override
        public void createEntity(Object entity) {
            Objects.requireNonNull(entity, "entity");
            synchronized (store) {
                if (indexOf(entity) >= 0) {
                    throw new ODataClientRuntimeException("Entity " + entity.getClass().getSimpleName()
                            + " with id '" + property(entity, "id") + "' already exists");
                }
                touch(entity);
                store.add(entity);
            }
        }

        @Override
        public void updateEntity(Object entity) {
            Objects.requireNonNull(entity, "entity");
            synchronized (store) {
                touch(entity);
                int index = indexOf(entity);
                if (index >= 0) {
                    store.set(index, entity);
                } else {
                    store.add(entity);
                }
            }
        }

        private int indexOf(Object entity) {
            Object id = property(entity, "id");
            for (int i = 0; i < store.size(); i++) {
                Object stored = store.get(i);
                if (stored.getClass() == entity.getClass() && Objects.equals(property(stored, "id"), id)) {
                    return i;
                }
            }
            return -1;
        }

        private static void touch(Object entity) {
            if (entity instanceof Capability) {
                ((Capability) entity).setLastUpdateTime(System.currentTimeMillis());
            }
        }

        private static boolean matches(Object entity, ODataClientQuery query) {
            if (query.getEntityType() != null && !query.getEntityType().isInstance(entity)) {
                return false;
            }
            for (Map.Entry<String, String> filter : query.getFilterMap().entrySet()) {
                Object value = property(entity, filter.getKey());
                if (value == null || !value.toString().equals(filter.getValue())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @return the value of the bean property (name compared ignoring case), or null if there is none
         */
        private static Object property(Object bean, String name) {
            try {
                for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                    if (descriptor.getName().equalsIgnoreCase(name) && descriptor.getReadMethod() != null) {
                        return descriptor.getReadMethod().invoke(bean);
                    }
                }
                return null;
            } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
                throw new ODataClientRuntimeException("Cannot read property '" + name + "' of "
                        + bean.getClass().getName(), e);
            }
        }
    }
}
