/*
 * A request carrying only a group, with the menu flag set, that describes itself as deleting that
 * group.
 */
package marimba.desktop;

class ClearMenuRequest extends MenuRequest {                                
    public String toString() {                                  
        String ret = "Delete " + group; 
        return ret;                             
    }                                           

    ClearMenuRequest(String group) {            
        super(null, group, null, null, null, true);
    }                                           
}
