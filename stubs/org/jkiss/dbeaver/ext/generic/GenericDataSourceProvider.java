/* Stand-in for the host application's API (not the real host code): opens generic JDBC data sources of one class. */
package org.jkiss.dbeaver.ext.generic;

import java.lang.reflect.InvocationTargetException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModelDescriptor;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class GenericDataSourceProvider<T extends GenericDataSource> {

    private static final GenericMetaModelDescriptor STANDARD_META_MODEL = new GenericMetaModelDescriptor();

    private final Class<T> dataSourceClass;

    public GenericDataSourceProvider(Class<T> dataSourceClass) {
        this.dataSourceClass = dataSourceClass;
    }

    /**
     * This stub always hands out the one standard meta model, whereas DBeaver's provider chooses a
     * meta model for each driver from the driver's settings and falls back to the standard one.
     */
    public GenericMetaModelDescriptor getStandardMetaModel() {
        return STANDARD_META_MODEL;
    }

    /** Builds the data source through its (monitor, container, meta model) constructor. */
    public T openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        try {
            return dataSourceClass
                .getConstructor(DBRProgressMonitor.class, DBPDataSourceContainer.class, GenericMetaModel.class)
                .newInstance(monitor, container, getStandardMetaModel().getInstance());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof DBException dbException) {
                throw dbException;
            }
            throw new DBException("Can't open data source " + dataSourceClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new DBException("Can't open data source " + dataSourceClass.getName(), e);
        }
    }
}
