/* Stand-in for the host application's API (not the real host code): how metadata of a generic JDBC database is read. */
package org.jkiss.dbeaver.ext.generic.model.meta;

public class GenericMetaModel {

    public GenericMetaModel() {
    }
}
