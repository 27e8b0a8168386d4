/*
 * Loads a named settings bundle through DefaultSetup after making Xalan the JVM-wide
 * TransformerFactory, so that choice already applies during loading.
 */
package seltevo.billing.server.wifi;

import ru.seltevo.bgbilling.common.DefaultSetup;

public class SetupData extends DefaultSetup
{
    public SetupData( String bundleName )
    {
        init(bundleName);
    }

    private void init(String bundleName)
    {
        System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");

        loadBundle( bundleName );
    }

}
