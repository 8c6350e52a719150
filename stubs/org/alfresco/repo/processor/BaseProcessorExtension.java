// Stand-in for Alfresco's class of the same name, which no registry here serves. Alfresco sets the
// extension name from its Spring configuration and exposes the object to scripts under it.
package org.alfresco.repo.processor;

public class BaseProcessorExtension
{
    private String extensionName;

    public void setExtensionName(String extensionName)
    {
        this.extensionName = extensionName;
    }

    public String getExtensionName()
    {
        return extensionName;
    }
}
