/*
 * Makes node sections typed "roip_node_setts" with a default address, port and mode. The id is
 * stored exactly as the caller gives it, with no check for reuse.
 */
package ntc.configurations;

public class CS_RoIP extends CS_HashMap
{
    private static final long serialVersionUID = 210242357L;
    public static final String TYPE_ROIP_NODE_SETTS = "roip_node_setts";
    public static final String NODE_ID = "node_id";
    public static final String NODE_IP = "node_ip";
    public static final String NODE_PORT = "node_port";
    public static final String NODE_MODE = "node_mode";
    
    public static ConfigurationSection newConfigurationSection(Configuration c, int id, int type) {
        ConfigurationSection ret = new CS_RoIP();
        ret.setType (TYPE_ROIP_NODE_SETTS);
        ret.setValue(NODE_IP, "0.0.0.0");
        ret.setValue(NODE_PORT, "1221");
        ret.setValue(NODE_MODE, "0");
        ret.setValue(NODE_ID, Integer.toString(id));
        return ret;

    }
    /**
     * The hash is 31 plus the hashes of the id, address and port. The mode is left out, so
     * changing only the mode keeps the hash.
     */
    public int hashCode() { 
    	String node_id = get (NODE_ID);
    	String node_ip = get (NODE_IP);
    	String node_port = get (NODE_PORT);
    	
    	if (null != node_id) {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + node_id.hashCode() + node_ip.hashCode() + node_port.hashCode();
	        return result;
    	}
        return super.hashCode();
    }
}
