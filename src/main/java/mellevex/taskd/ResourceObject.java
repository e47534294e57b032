package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/* Private Class: Resource Object
 * 
 * Description:
 *  This class represents a resource hierarchy
 */
class ResourceObject{
    /**
     * One dotted path segment. The root uses "".
     */
    private String m_name;
    private int m_maxThreadNum;
    private int m_defMaxThreadNum;
    /**
     * True from construction until createOrSetResource reaches this node again through its parent.
     */
    private boolean m_new;

    private ResourceObject m_parent;
    /**
     * Searched linearly by name. createOrSetResource adds a child only after the search fails, so
     * names stay unique per parent on that path.
     */
    private List<ResourceObject> m_children;

    /* Constructor: ResourceObject( String name )
     * 
     * Description:
     *  Instantiates the resource
     */
    ResourceObject( String name )
    {
        m_name = name;
        m_maxThreadNum = ResourceManager.THREADNUM_UNDEFINED;
        m_defMaxThreadNum = ResourceManager.THREADNUM_UNDEFINED;
        m_new = true;

        m_parent = null;
        m_children = new ArrayList<ResourceObject>();
    }

 // Methods
    /* Method: public String getName()
     * 
     * Description:
     *  Return the resource name
     */
    public String getName(){ return ( m_name ); }

    /* Method: public void setName( String mName )
     * 
     * Description:
     *  Sets the resource name
     */
    public void setName( String mName ){ m_name = mName; }

    /* Method: public int getMaxThreadNum()
     * 
     * Description:
     *  Return the maximum number of threads that can run in this resource
     */
    public int getMaxThreadNum(){ return ( m_maxThreadNum ); }

    /* Method: public void setMaxThreadNum( int mMaxThreadNum )
     * 
     * Description:
     *  Sets the maximum number of threads that can run in this resource
     */
    public void setMaxThreadNum( int mMaxThreadNum ){ m_maxThreadNum = mMaxThreadNum; }

    /* Method: public int getDefMaxThreadNum()
     * 
     * Description:
     *  Returns the default max number of threads in lower levels
     */
    public int getDefMaxThreadNum(){ return ( m_defMaxThreadNum ); }

    /* Method: public void setDefMaxThreadNum( int mDefMaxThreadNum )
     * 
     * Description:
     *  Sets the default max number of threads in lower levels
     */
    public void setDefMaxThreadNum( int mDefMaxThreadNum ){ m_defMaxThreadNum = mDefMaxThreadNum; }

    /* Method: public ResourceObject getParent()
     * 
     * Description:
     *  Returns the parent resource
     */
    public ResourceObject getParent(){ return ( m_parent ); }

    /* Method: public void setParent( ResourceObject mParent )
     * 
     * Description:
     *  Sets the parent resource
     */
    public void setParent( ResourceObject mParent ){ m_parent = mParent; }

    /* Method: public List<ResourceObject> getChildren()
     * 
     * Description:
     *  Returns the list of children resources
     */
    public List<ResourceObject> getChildren(){ return ( m_children ); }

    /* Method: public void setChildren( List<ResourceObject> mChildren )
     * 
     * Description:
     *  Sets the list of children resources
     */
    public void setChildren( List<ResourceObject> mChildren ){ m_children = mChildren; }

    /* Method: public boolean isNew( )
     * 
     * Description:
     *  Returns the boolean value to indicate if the resource is new or old
     */
    public boolean isNew(){ return ( m_new ); }

    /* Method: public void setOld()
     * 
     * Description:
     *  Marks the resource as old
     */
    public void setOld(){ m_new = false; }

    /* Method: public ResourceObject addChild( String name )
     * 
     * Description:
     *  Creates and adds a new child resource
     */
    public ResourceObject addChild( String name )
    {
        // No duplicate-name check is made here.
        ResourceObject child = new ResourceObject ( name );
        m_children.add( child );
        child.setParent( this );
        return( child );
    }

    /* Method: public ResourceObject createOrSetResource( String resource, int maxNum, boolean isSet )
     * 
     * Description:
     *  Recursively finds or creates a resource and optionally sets its max number of threads
     */
    public ResourceObject createOrSetResource( String resource, int maxNum, boolean isSet )
    {
        // The whole remaining path is trimmed, so a space after a dot is dropped but one before a
        // dot stays part of the segment.
        resource = resource.trim();

        int pointPos = resource.indexOf('.');
        String resPart = "";
        String otherPart = "";

        // Resource number of threads
        if ( pointPos == -1 )
        {
            // Only a final "*" is special. It returns this node, not a child.
            if ( "*".equals( resource ) ) // * sets default thread number
            {
                if ( isSet ) {
                    setDefMaxThreadNum( maxNum );
                }
                return ( this );
            }
            else if ( "".equals( resource ) ) {
                if ( isSet ) {
                    setMaxThreadNum( maxNum );
                }
                return ( this );
            }
            else
            {
                resPart = resource;
                otherPart = "";
            }
        }
        else
        {
            resPart = resource.substring( 0, pointPos );
            otherPart = resource.substring(pointPos+1);
        }

        // Search for resPart
        for ( int i=0; i< m_children.size(); i++ )
        {
            ResourceObject child = m_children.get( i );

            if ( resPart.equals( child.getName() ) )
            {
                // Marking the node old here is what getResourceThreadObjects later reads through
                // isNew.
                child.setOld();
                return ( child.createOrSetResource( otherPart, maxNum, isSet ) );
            }
        }

        // At this point, resPart not found in children
        ResourceObject child = addChild( resPart );
        // With isSet false this still creates every missing segment, so lookups grow the tree.
        return ( child.createOrSetResource( otherPart, maxNum, isSet ) );
    }

    /* Method: public ResourceObject levelOrderFind( String name )
     * 
     * Description:
     *  Searches level by level in the descendants of this resource for one
     *  with a specific name
     */
    public ResourceObject levelOrderFind( String name )
    {
        LinkedList<ResourceObject> queue = new LinkedList<ResourceObject>();

        // Breadth-first, so the shallowest match wins. At equal depth the earlier-added child
        // wins.
        queue.add( this );
        while ( queue.size() > 0 )
        {
            ResourceObject foundCandidate = queue.poll();
            // The start node is excluded even if its own name matches.
            if ( ( foundCandidate != this ) && name.equals( foundCandidate.getName() ) )
            {
                return ( foundCandidate );
            }
            queue.addAll( foundCandidate.getChildren() );
        }

        return ( null );
    }

    public void debugPrint()
    {
        // Prints this node, then its children depth-first.
        Helper.DEBUG( "ResourceObject", "Name: "+m_name );
        Helper.DEBUG( "ResourceObject", "maxThreadNum: "+m_maxThreadNum );
        Helper.DEBUG( "ResourceObject", "defThreadNum: "+m_defMaxThreadNum );

        for ( int i = 0; i < m_children.size(); i++ )
        {
            ResourceObject child = m_children.get( i );
            child.debugPrint();
        }
    }

}
