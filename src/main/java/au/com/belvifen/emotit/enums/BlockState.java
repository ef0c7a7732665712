/*
 * Maps each block state to a lowercase text name, returned by toString, and an integer code from
 * toInt: UNBLOCK is 0, BLOCK 1 and OTHER_BLOCK 2.
 */
package au.com.belvifen.emotit.enums;

public enum BlockState {
    
    BLOCK("block", 1), OTHER_BLOCK("other_block", 2), UNBLOCK("unblock", 0);
    
    private String _inString;
    private int _inInt;
    
    private BlockState(String inString, int inInt) {
        
        _inString = inString;
        _inInt = inInt;
    }
    
    public int toInt() {
        
        return _inInt;
    }
    
    @Override
    public String toString() {
        
        return _inString;
    }
    
}
