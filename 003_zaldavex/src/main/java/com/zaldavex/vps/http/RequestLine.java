package com.zaldavex.vps.http;

/**
 * Holds the method, URI and protocol of a request line, each with its own fill length. Only the first uriEnd
 * chars of uri are searched.
 */
final class RequestLine {
    public static final int INITIAL_METHOD_SIZE=8;
    public static final int INITIAL_URI_SIZE=64;    
    public static final int INITIAL_PROTOCOL_SIZE=8;   
    public static final int MAX_METHOD_SIZE=1024;
    public static final int MAX_URI_SIZE=32768;
    public static final int MAX_PROTOCOL_SIZE=MAX_METHOD_SIZE;

    protected char[] method;
    protected int methodEnd;
    
    protected char[] uri;
    protected int uriEnd;
    
    protected char[] protocol;
    protected int protocolEnd;
    
	
    public RequestLine(){
    	this(new char[INITIAL_METHOD_SIZE],0,new char[INITIAL_URI_SIZE],0,new char[INITIAL_PROTOCOL_SIZE],0);
    }
	public RequestLine(char[] method,int methodEnd,char[] uri,int uriEnd,char[] protocol,int protocolEnd){
		this.method=method;
		this.methodEnd=methodEnd;
		this.uri=uri;
		this.uriEnd=uriEnd;
		this.protocol=protocol;
		this.protocolEnd=protocolEnd;
	}

	/**
	 * Resets the lengths only; the arrays are kept for reuse.
	 */
	public void clear(){
		methodEnd=0;
		uriEnd=0;
		protocolEnd=0;
	}
	
    public int indexOf(char[] pattern){
    	return indexOf(pattern,pattern.length);
    }
    
    /**
     * pattern must hold at least one char, since pattern[0] is read first. Returns where the first
     * patternLength chars of pattern first occur in the text, or -1.
     */
    public int indexOf(char[] pattern,int patternLength){
    	char first=pattern[0];
    	
	    	outer:
	    	for(int start=0;start<uriEnd;start++){
	    		start=indexOfChar(first,start);
	    		if(start==-1) 
	    			return -1;
	    		
	    		// Stops once the rest of the text is shorter than the pattern: uriEnd 10, start 8
	    		// and patternLength 3 give -1.
	    		if(uriEnd-start<patternLength){
	    			return -1;
	    		}
	    		
	    		for(int j=0;j<patternLength;j++){
	    			if(uri[j+start]==pattern[j]){
	    				if(j==patternLength-1){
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
    	for(int i=start;i<uriEnd;i++){
    		if(uri[i]==letter){
    			return i;
    		}
    	}
    	return -1;
    }

    
}
