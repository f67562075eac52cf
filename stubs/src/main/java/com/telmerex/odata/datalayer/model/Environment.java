/* Stand-in for the discovery-service OData client: data model bean. */
package com.telmerex.odata.datalayer.model;

/**
 * An environment capabilities belong to.
 */
public class Environment {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
