/* Stand-in for the host application's API (not the real host code): describes a meta model and hands out its instance. */
package org.jkiss.dbeaver.ext.generic.model.meta;

public class GenericMetaModelDescriptor {

    private GenericMetaModel instance;

    public synchronized GenericMetaModel getInstance() {
        if (instance == null) {
            instance = new GenericMetaModel();
        }
        return instance;
    }
}
