/*
 * Holds the arguments of one shortcut or menu request; toString shows only the name.
 */
package marimba.desktop;

class MenuRequest {              
    String program;
    String group;                
    String name;                 
    String args;                 
    String iconPath;
    boolean menuShortcut;        
    /**
     * Chains requests into a singly linked list, with null ending it.
     */
    MenuRequest next = null;     
    public String toString() {   
        return name;             
    }                            
    MenuRequest(String p, String g, String n, String a, String i, boolean m) {
        program = p;             
        group = g;               
        name = n;                
        args = a;                
        iconPath = i;
        menuShortcut = m;        
    }                            
}
