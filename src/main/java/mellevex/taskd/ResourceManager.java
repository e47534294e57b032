package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/* Resource Manager Static Class
 * 
 * Description:
 *   This static class represents a global resource manager that
 *   manages the resources defined in the config file.
 */
public class ResourceManager
{
    public static final int THREADNUM_UNDEFINED = -1;
    public static final String DEVICE_DEFAULT_RESOURCE = "DeviceDefault";

    /**
     * Root of the hierarchy. Its name is empty, so it never appears in the returned list or as a
     * prefix of built names.
     */
    private static ResourceObject m_resourceRoot = new ResourceObject("");

    /* Method: static void initFromFile(String fileName)
     * 
     * Description:
     *   Reads the resource limits from the config file.
     * 
     * Parameters:
     *   fileName - the filename of the config file containing resource description
     * 
     * Return values:
     *   void
     * 
     * Side effect:
     *   Generates a ResourceObject structure in memory
     */
    public static void initFromFile( String fileName ) throws Throwable
    {
        // Read config file
        DualPropsConfigReader resourcesCfg = new DualPropsConfigReader( IMEnvBase.getEnv("CONF") + "/" + fileName, IMEnvBase.getEnv("TASKD_HOME") + "/" + fileName);
        IMProperties resourceProps = resourcesCfg.getProperties();

        // Iterate through config file
        Enumeration<?> resources = resourceProps.keys();

        // Each key is a dotted path and its value is an integer limit. A final "*" segment sets
        // the default for that node's children instead of the node's own limit.
        while ( resources.hasMoreElements() )
        {
        	// Parse resource
            String resource = (String) resources.nextElement();
            
            // DeviceDefault is not read from the config file, so skip this
            if (DEVICE_DEFAULT_RESOURCE.equals(resource)) continue;

            // Parse maxNum
            String maxNumStr = resourceProps.getProperty( resource );
            int maxNum = 0;

            try
            {
                // A value that is not an integer is only logged. That key then creates no node,
                // and the remaining keys still load.
                maxNum = Integer.parseInt ( maxNumStr );
                Helper.DEBUG( "NewTaskd.ResourceManager.initFromFile", "resource: '"+resource+"', maxNum: "+maxNum );
                // isSet is true only here, so only the config file changes limits. Lookups below
                // pass false and just create missing nodes.
                m_resourceRoot.createOrSetResource( resource, maxNum, true );
            }
            catch ( Throwable th )
            {
                Helper.DEBUG( "NewTaskd.ResourceManager.initFromFile", "Cannot parse max num in config file: " + maxNumStr );
            }
        }

    }


    /* Method: static List<ResourceThreadObject> getResourceThreadObjects( String resource )
     * 
     * Description:
     *  Generates a ResourceThreadObject from a resource string
     * 
     * Parameters:
     *  resource - the resource string
     * 
     * Return values:
     *   Returns a list of ResourceThreadObjects that are most
     *   specifically related to the resource and the less specific
     *   elements of the resource hierarchy.
     */
    public static List<ResourceThreadObject> getResourceThreadObjects( String resource ) throws Throwable
    {
        ResourceObject resObj = null;

        // Search in the resource hierarchy for the resource
        int delimPos = resource.indexOf(':');

        // Without a colon the whole string is a dotted path under the root, created if it is
        // missing.
        if ( delimPos == -1 )
        {
            Helper.DEBUG( "NewTaskd", "delimPos == -1");
            resObj = m_resourceRoot.createOrSetResource( resource, 0, false );
            Helper.DEBUG( "NewTaskd", "resObj found");
        }
        else
        {
            String prefix = resource.substring(0, delimPos);
            String postfix = resource.substring(delimPos + 1);

            // Rejects forms such as "x:" or ":y" before any node is created for them.
            if ( "".equals( prefix ) || "".equals( postfix ) )
            {
                throw new Throwable ( "Invalid empty pre- or postfix at: "+resource );
            }

            ResourceObject prefixObj = m_resourceRoot.createOrSetResource( prefix, 0, false );

            // isNew is true when this call created the prefix node, or no earlier lookup has
            // passed through it. Either way it has no configured children to search.
            if ( prefixObj.isNew() )
            {
                resObj = prefixObj.createOrSetResource( postfix, 0, false );
            }
            else
            {
                // The first dot part of the postfix is searched at any depth under the prefix.
                // With config key "p.g.b", "p:b.c" resolves to p.g.b.c. If nothing matches, the
                // whole postfix goes directly under the prefix.
                int pointPos = postfix.indexOf(".");
                String postFirstPart  =null;
                String postOtherPart  =null;
                if (pointPos== -1)
                {
                    postFirstPart = postfix;
                    postOtherPart= "";
                }
                else
                {
                    postFirstPart = postfix.substring(0, pointPos);
                    postOtherPart = postfix.substring(pointPos+1);
                }
                ResourceObject firstPartObj = prefixObj.levelOrderFind ( postFirstPart );
                if ( firstPartObj != null )
                {
                    resObj = firstPartObj.createOrSetResource( postOtherPart, 0, false );
                }
                else
                {
                    resObj = prefixObj.createOrSetResource( postfix, 0, false );
                }
            }
        }

        if ( resObj == null )
        {
            throw new Throwable ( "Cannot generate resObj at: "+resource );
        }

        // Traverse up the hierarchy and generate the ResourceThreadObjects list
        List<ResourceThreadObject> rtObjects = new ArrayList<ResourceThreadObject>();

        // Walks from the found node up to the root. Each ancestor prefixes its name to the entries
        // already collected. Result for "a.b" with config "a.*=3": [a.b max 3, a max from a].
        while ( resObj != null)
        {
            String name = resObj.getName();
            int maxThread = resObj.getMaxThreadNum();
            int defMaxThread = resObj.getDefMaxThreadNum();

            for ( int i = 0; i<rtObjects.size(); i++ )
            {
                ResourceThreadObject rtObj = rtObjects.get( i );
                if(resObj != m_resourceRoot)
                {
                    rtObj.setName ( name + "." + rtObj.getName() );
                }

                // The nearest ancestor is visited first and only undefined limits are filled, so
                // the nearest "*" default wins.
                if ( ( defMaxThread != THREADNUM_UNDEFINED ) && ( rtObj.getMaxThreadNum() == THREADNUM_UNDEFINED ) )
                {
                    rtObj.setMaxThreadNum( defMaxThread );
                }
            }

            if(resObj != m_resourceRoot)
            {
                rtObjects.add( new ResourceThreadObject ( name, maxThread ) );
            }

            resObj = resObj.getParent();
        }

        return ( rtObjects );
    }
}
