package com.telmerex.storage.util;

public class BeanNameResolver {

    /**
     * helper function - return EntityManagerFactory Bean Name by Storage Id
     * @param storageId the storage id
     * @return EntityManagerFactory Bean Name
     */
    public static String getEntityManagerFactoryBeanName(String storageId) {
        // A storage id of "default" gives "defaultEntityManagerFactory". A null id gives
        // "nullEntityManagerFactory".
        return storageId + Constants.SPRING_BEAN_ENTITYMANGER_SUFFIX;
    }

}
