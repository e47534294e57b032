/*
 * Holds one resource path's name, its thread limit and a live thread count.
 * ResourceManager.getResourceThreadObjects builds one per level of the path, prefixes the names
 * with the ancestors' names and fills an undefined limit from an ancestor's default.
 */
package mellevex.taskd;

import mellevex.util.Helper;

/* Resource Thread Object
 * 
 * Description:
 *  This class represents the threading capabilities of Resource Objects
 */
public class ResourceThreadObject
{
    private String m_name;
    private int m_maxThreadNum;
    private int m_actThreadNum;

    ResourceThreadObject( String name, int maxThreadNum )
    {
        this.m_name = name;
        // May be ResourceManager.THREADNUM_UNDEFINED (-1) when neither the resource nor any
        // ancestor default gave a limit.
        this.m_maxThreadNum = maxThreadNum;
        this.m_actThreadNum = 0;
    }

    public String getName(){ return ( m_name ); }
    public void setName( String mName ) { m_name = mName; }

    public int getMaxThreadNum(){ return ( m_maxThreadNum ); }
    public void setMaxThreadNum( int mMaxThreadNum ){ m_maxThreadNum = mMaxThreadNum; }

    public int getActThreadNum(){ return ( m_actThreadNum ); }
    public void setActThreadNum( int mActThreadNum ){ m_actThreadNum = mActThreadNum; }

    /**
     * Both change the live count by exactly one and never look at m_maxThreadNum, so any limit
     * check is up to the caller.
     */
    public void countThread ( ) { m_actThreadNum++; }
    public void threadOver( ) { m_actThreadNum--; }

    public void debugPrint()
    {
        Helper.DEBUG( "ResourceThreadObject", "Name: "+m_name );
        Helper.DEBUG( "ResourceThreadObject", "maxThreadNum: "+m_maxThreadNum );
        Helper.DEBUG( "ResourceThreadObject", "actThreadNum: "+m_actThreadNum );
    }
}
