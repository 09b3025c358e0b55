package com.zaldavex.vps.http;

/**
 * Holds pattern, text and shift buffers, each with its own fill length. Only the first textLen
 * chars of textBuf are searched.
 */
final class CharSearchBuffer {
    public static final int PATTERN_INIT_SIZE=8;
    public static final int TEXT_INIT_SIZE=64;    
    public static final int SHIFT_INIT_SIZE=8;   
    public static final int BUFFER_SIZE=1024;
    public static final int MAX_BUFFER_SIZE=32768;
    public static final int DEFAULT_SIZE=BUFFER_SIZE;

    protected char[] patternBuf;
    protected int patternLen;
    
    protected char[] textBuf;
    protected int textLen;
    
    protected char[] shiftBuf;
    protected int shiftLen;
    
	
    public CharSearchBuffer(){
    	this(new char[PATTERN_INIT_SIZE],0,new char[TEXT_INIT_SIZE],0,new char[SHIFT_INIT_SIZE],0);
    }
	public CharSearchBuffer(char[] patternBuf,int patternLen,char[] textBuf,int textLen,char[] shiftBuf,int shiftLen){
		this.patternBuf=patternBuf;
		this.patternLen=patternLen;
		this.textBuf=textBuf;
		this.textLen=textLen;
		this.shiftBuf=shiftBuf;
		this.shiftLen=shiftLen;
	}

	/**
	 * Resets the lengths only; the arrays are kept for reuse.
	 */
	public void clear(){
		patternLen=0;
		textLen=0;
		shiftLen=0;
	}
	
    public int indexOf(char[] pattern){
    	return indexOf(pattern,pattern.length);
    }
    
    /**
     * pattern must hold at least one char, since pattern[0] is read first. Returns where the first
     * patternLen chars of pattern first occur in the text, or -1.
     */
    public int indexOf(char[] pattern,int patternLen){
    	char first=pattern[0];
    	
	    	outer:
	    	for(int start=0;start<textLen;start++){
	    		start=indexOfChar(first,start);
	    		if(start==-1) 
	    			return -1;
	    		
	    		// Stops once the rest of the text is shorter than the pattern: textLen 10, start 8
	    		// and patternLen 3 give -1.
	    		if(textLen-start<patternLen){
	    			return -1;
	    		}
	    		
	    		for(int j=0;j<patternLen;j++){
	    			if(textBuf[j+start]==pattern[j]){
	    				if(j==patternLen-1){
	    					return start;
	    				}else{
	    					continue;
	    				}
	    			}else{
	    				continue outer;
	    			}
	    		}
	    	}
    		    	    			
    	return -1;    	
    }
    
    public int indexOf(String pattern){
    	return indexOf(pattern.toCharArray(), pattern.length());
    }
    
    public int indexOfChar(char letter,int start){
    	for(int i=start;i<textLen;i++){
    		if(textBuf[i]==letter){
    			return i;
    		}
    	}
    	return -1;
    }

    
}
