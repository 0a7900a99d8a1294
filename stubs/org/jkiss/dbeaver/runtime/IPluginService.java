/* Stand-in for the host application's API (not the real host code): a service the host activates with a plug-in and deactivates at shutdown. */
package org.jkiss.dbeaver.runtime;

public interface IPluginService {

    void activateService();

    void deactivateService();
}
