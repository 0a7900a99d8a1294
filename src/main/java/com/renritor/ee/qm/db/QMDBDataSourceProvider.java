/*
 * Creates QMDBDataSource instances for containers with the generic provider's standard metadata
 * model, so the generic driver stack can open the query manager database.
 */
package com.renritor.ee.qm.db;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.GenericDataSourceProvider;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class QMDBDataSourceProvider extends GenericDataSourceProvider<QMDBDataSource> {

    public QMDBDataSourceProvider() {
        super(QMDBDataSource.class);
    }

    @Override
    public QMDBDataSource openDataSource(@NotNull DBRProgressMonitor monitor, @NotNull DBPDataSourceContainer container)
        throws DBException {
        // A new data source is built on each call.
        return new QMDBDataSource(monitor, container, getStandardMetaModel().getInstance());
    }

}
