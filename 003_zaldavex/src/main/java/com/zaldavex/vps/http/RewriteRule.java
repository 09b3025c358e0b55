/*
 * Loads request and response rewrite rules once, when the class is first used, from
 * data/customize.xml under catalina.home, and lets callers pick the first rule whose match type
 * and regular expression fit a request or response. Each Page element becomes one rule with its
 * flags, a parse type, body actions and per-header actions. rewriteBody decodes a gzip, deflate or
 * plain body, runs the body actions in order, and writes the re-encoded result back into the same
 * MessageBody. If the file is missing, both rule lists stay null and no rule is ever found.
 */
package com.zaldavex.vps.http;

import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * User-defined rule to handle content rewriting, loaded from the
 * RequestHandler and ResponseHandler sections of data/customize.xml.
 */
public class RewriteRule {	
    /**
     * Rules in file order; each list stays null unless its handler section exists, and the find
     * methods treat null as having no rules.
     */
    private static ArrayList responseRules;
    private static ArrayList requestRules;
    
    private static boolean hackBrokenPipe;
    
    /**
     * Match types come from the Page Type attribute, compared ignoring case; a missing or unknown
     * Type leaves 0, and such a rule matches nothing in the find methods.
     */
    private static final int TYPE_URI=1;
    private static final int TYPE_URI_TEXT=2;
    private static final int TYPE_CONTENT_TYPE=3;
    private static final int TYPE_HOST=4;
    private static final int TYPE_HOST_URI=5;
    
    /**
     * PARSE_URI_TEXT is 0, so it is also what a missing or unrecognised ParseType attribute
     * yields.
     */
    public static final int PARSE_URI_TEXT=0;
    public static final int PARSE_PRE=1;
    public static final int PARSE_POST=2;
    private int parseType;
    
    private int matchType;
    private boolean replaceAll;
    private boolean skipContent;
    private boolean requireSecure;
    private boolean newConnection;   
    /**
     * Tested with String.matches, which must cover the whole string: "/app/.*" matches "/app/x"
     * but not "/x/app/y".
     */
    private String matchPattern;
    private ArrayList actions;
    /**
     * Maps a header name, exactly as written in its Name attribute, to its action list; a repeated
     * Name keeps only the last list.
     */
    private HashMap headerActions;
    
    
    
    static{
    	try{
            File f=new File(System.getProperty("catalina.home")+File.separator+"data"+File.separator+"customize.xml");
            if(f.exists()){
            	System.out.println("========= loading customize.xml =========");
                InputStream stream=new FileInputStream(f);
                Document doc=XmlUtil.parse(stream);
                stream.close();
                Element root=doc.getDocumentElement();
                hackBrokenPipe="true".equals(root.getAttribute("HackBrokenPipe"));
                
                ArrayList requestHandler=XmlUtil.getChildElements(root, "RequestHandler");
                
                // Only the first RequestHandler element is read. Its Page children become rules in
                // document order, which is the order findRequestRule tries them.
                if(requestHandler.size()>0){
                	requestRules=new ArrayList();
                	ArrayList pages=XmlUtil.getChildElements((Element)requestHandler.get(0), "Page");
                	for(int i=0;i<pages.size();i++){
                		Element e=(Element)pages.get(i);
                		RewriteRule rule=new RewriteRule(e);
                    	requestRules.add(rule);                		
                	}
                }                

                ArrayList responseHandler=XmlUtil.getChildElements(root, "ResponseHandler");
                if(responseHandler.size()>0){
                	responseRules=new ArrayList();
                	ArrayList pages=XmlUtil.getChildElements((Element)responseHandler.get(0), "Page");
                	for(int i=0;i<pages.size();i++){
                		Element e=(Element)pages.get(i);
                		RewriteRule rule=new RewriteRule(e);
                    	responseRules.add(rule);                		
                	}
                }                
            }
    	}catch(IOException e){
    		// A read or parse error is printed and leaves any list already built in place, so the
    		// rules can be partly loaded.
    		e.printStackTrace();
    	}catch(SAXException e){
    		e.printStackTrace();
    	}
    }
    
    private RewriteRule(){
    	
    }
    private RewriteRule(Element ele){
        // These flags are true only for the exact text "true"; an absent attribute, which DOM
        // returns as an empty string, or "TRUE" gives false.
        replaceAll="true".equals(ele.getAttribute("ReplaceAll"));
        skipContent="true".equals(ele.getAttribute("SkipContent"));
        requireSecure="true".equals(ele.getAttribute("RequireSecure"));
        newConnection="true".equals(ele.getAttribute("NewConnection"));
        
        String pType=ele.getAttribute("ParseType");
        if("PRE_PARSE".equalsIgnoreCase(pType)){
        	parseType=PARSE_PRE;
        }else if("POST_PARSE".equalsIgnoreCase(pType)){
        	parseType=PARSE_POST;
        }else if("URI_TEXT".equalsIgnoreCase(pType)){
        	parseType=PARSE_URI_TEXT;
        }
        
        matchPattern=ele.getAttribute("Match");
        
        String mType=ele.getAttribute("Type");
        if("URI".equalsIgnoreCase(mType)){
        	matchType=TYPE_URI;
        }else if("ContentType".equalsIgnoreCase(mType)){
        	matchType=TYPE_CONTENT_TYPE;
        }else if("URI_TEXT".equalsIgnoreCase(mType)){
        	matchType=TYPE_URI_TEXT;
        }else if("Host".equalsIgnoreCase(mType)){
        	matchType=TYPE_HOST;
        }else if("Host_URI".equalsIgnoreCase(mType)){
        	matchType=TYPE_HOST_URI;
        }
        
        ArrayList actionList=XmlUtil.getChildElements(ele, "Action");
        actions=parseActions(actionList);
        
        ArrayList hList=XmlUtil.getChildElements(ele, "Header");
        headerActions=new HashMap();
        for(int i=0;i<hList.size();i++){
        	Element e=(Element)hList.get(i);
        	String name=e.getAttribute("Name");
        	ArrayList actionEList=XmlUtil.getChildElements(e, "Action");
        	ArrayList aList=parseActions(actionEList);
        	headerActions.put(name, aList);
        }
    }
    
    /**
     * Builds one RuleAction per element, in order. Type names are case-sensitive; an unknown Type
     * still adds an action of type 0, which rewriteBody passes over. From and To are read only for
     * ReplaceStr.
     */
    private ArrayList parseActions(ArrayList actionEList){
    	ArrayList actions=new ArrayList();
    	for(int j=0;j<actionEList.size();j++){
    	
	    	Element ae=(Element)actionEList.get(j);
	    	RuleAction action=new RuleAction();
	    	String t=ae.getAttribute("Type");
	    	if("DoNothing".equals(t)){
	    		action.actionType=RuleAction.TYPE_DO_NOTHING;	    		
	    	}else if("ReplaceHttp".equals(t)){
	    		action.actionType=RuleAction.TYPE_REPLACE_HTTP;	    		
	    	}else if("ReplaceLocation".equals(t)){
	    		action.actionType=RuleAction.TYPE_REPLACE_LOCATION;	    		
	    	}else if("ReplaceStr".equals(t)){
	    		action.actionType=RuleAction.TYPE_REPLACE_STR;	
	    		action.from=ae.getAttribute("From");
	    		action.to=ae.getAttribute("To");
	    	}
	    	actions.add(action);    		 
    	}
    	return actions;    	
    }
    
    /**
     * Decodes the body, applies the actions in order, then encodes it back with the same
     * Content-Encoding. The text is decoded and encoded with responseBodyEncoding, compressed
     * or not.
     */
    public void rewriteBody(MessageBody msgBody, String server,String context, ConnectionInfo initailSever, Map requestHeaders, VPSSession session,HashMap headers, String encoding, String responseBodyEncoding)throws UnsupportedEncodingException,IOException {
    	
        String localIp=server;
        ByteArrayInputStream bais=new ByteArrayInputStream(msgBody.data);
              
        String content=null;
        // Encoding names are compared ignoring case; anything other than gzip or deflate, null
        // included, is treated as uncompressed.
        if("gzip".equalsIgnoreCase(encoding)){
        	byte[] bytes=StringUtil.decompress(bais, true);
        	content=new String(bytes, responseBodyEncoding);
        }else if("deflate".equalsIgnoreCase(encoding)){
        	byte[] bytes=StringUtil.decompress(bais, false);
        	content=new String(bytes, responseBodyEncoding);
        }else{
        	// no compression
        	content=new String(msgBody.data, responseBodyEncoding);	        	
        }
        // Set before any action runs, so it stays set even when a DoNothing action returns early.
        msgBody.buffered=true;

        

        for(int i=0;i<actions.size();i++){
        	RuleAction action=(RuleAction)actions.get(i);

            // DoNothing stops at once: later actions are skipped and msgBody.data keeps its
            // original bytes rather than a re-encoded copy.
            if(action.actionType==RuleAction.TYPE_DO_NOTHING){
            	return;
            }else if(action.actionType==RuleAction.TYPE_REPLACE_HTTP){
                content=content.replaceAll("\"http://\"", "\""+localIp+"\"");
            }else if(action.actionType==RuleAction.TYPE_REPLACE_LOCATION){
                // replace absolute URLs of the initial server with the local server
            	String server2=initailSever.getHost();
            	if(initailSever.getPort()==80 || initailSever.getPort()==443){
            		// use default port, skip it
            		
            	}else{
            		server2+=":"+initailSever.getPort();
            	}
                content=StringUtil.replace(content,"https://"+server2, localIp, true);
                content=StringUtil.replace(content,"http://"+server2, localIp, true);
            }else if(action.actionType==RuleAction.TYPE_REPLACE_STR){
            	// Expands $RAP_CONTEXT$, $RAP_USER$ and $RAP_PASSWORD$ in the To text from the
            	// initial server's context and the session; a missing user or password attribute
            	// becomes an empty string.
            	String location=StringUtil.replace(action.to,"$RAP_CONTEXT$",initailSever.getContext(),false);
            	String username=(String)session.getAttribute("RAP_USER");
            	if(username==null) username="";
            	String password=(String)session.getAttribute("RAP_PASSWORD");
            	if(password==null) password="";            	
            	location=StringUtil.replace(location,"$RAP_USER$",username,false);
            	location=StringUtil.replace(location,"$RAP_PASSWORD$",password,false);
            	// quoteReplacement keeps $ and backslash in the expanded text literal, and
            	// Pattern.quote does the same for From, so From "a.b" matches only "a.b", not
            	// "axb".
            	location=Matcher.quoteReplacement(location);
            	// replace the literal "from" text with the expanded "to" text
            	content=content.replaceAll(Pattern.quote(action.from),location);
            }
        }
        
        // Re-encodes with the same charset used for decoding, then recompresses with the same
        // method before replacing msgBody.data.
        bais=new ByteArrayInputStream(content.getBytes(responseBodyEncoding));
        
        if("gzip".equalsIgnoreCase(encoding)){
        	msgBody.data=StringUtil.compress(bais, true);
        }else if("deflate".equalsIgnoreCase(encoding)){
        	msgBody.data=StringUtil.compress(bais, false);
        }else{
        	msgBody.data=content.getBytes(responseBodyEncoding);	        	
        }	        	        
    }
    
    
    /**
     * Returns null for a header with no Header element; the lookup is case-sensitive.
     */
    public ArrayList getHeaderActions(String header){
    	return (ArrayList)headerActions.get(header);
    }
    
    /**
     * Tries the rules in file order and returns the first match, or null. A RequireSecure rule is
     * considered only when isSSL is true. URI_TEXT also needs a content type starting with "text"
     * in any case; HOST_URI tests the host joined to the URI, so "h.example" and "/a" give
     * "h.example/a".
     */
    public static RewriteRule findRequestRule(String uri, String contentType, String serverName, boolean isSSL){
    	if(requestRules!=null){
	    	for(int i=0;i<requestRules.size();i++){
	    		RewriteRule rule=(RewriteRule)requestRules.get(i);
	    		if(!rule.requireSecure || isSSL){
		    		if(rule.matchType==TYPE_URI){
		    			if(uri!=null && uri.matches(rule.matchPattern)){
		                    return rule;
		    			}
		    		}else if(rule.matchType==TYPE_URI_TEXT){
		    			if(uri!=null && uri.matches(rule.matchPattern) && contentType!=null && contentType.toLowerCase().startsWith("text")){
		                    return rule;
		    			}
		    		}else if(rule.matchType==TYPE_CONTENT_TYPE){
		    			if(contentType!=null && contentType.matches(rule.matchPattern)){
		                    return rule;
		    			}		    			
		    		}else if(rule.matchType==TYPE_HOST){
		    			if(serverName!=null && serverName.matches(rule.matchPattern)){
		    				return rule;
		    			}
		    		}else if(rule.matchType==TYPE_HOST_URI){
		    			String target=serverName+uri;
		    			if(target!=null && target.matches(rule.matchPattern)){
		                    return rule;
		    			}		    			
		    		}     		    		
	    		}
	    	}    		
    	}
    	return null;
    }
    
    /**
     * Same matching as findRequestRule, applied to responseRules.
     */
    public static RewriteRule findResponseRule(String uri, String contentType, String serverName, boolean isSSL){
    	if(responseRules!=null){
	    	for(int i=0;i<responseRules.size();i++){
	    		RewriteRule rule=(RewriteRule)responseRules.get(i);
	    		if(!rule.requireSecure || isSSL){
		    		if(rule.matchType==TYPE_URI){
		    			if(uri!=null && uri.matches(rule.matchPattern)){
		                    return rule;
		    			}
		    		}else if(rule.matchType==TYPE_URI_TEXT){
		    			if(uri!=null && uri.matches(rule.matchPattern) && contentType!=null && contentType.toLowerCase().startsWith("text")){
		                    return rule;
		    			}
		    		}else if(rule.matchType==TYPE_CONTENT_TYPE){
		    			if(contentType!=null && contentType.matches(rule.matchPattern)){
		                    return rule;
		    			}		    			
		    		}else if(rule.matchType==TYPE_HOST){
		    			if(serverName!=null && serverName.matches(rule.matchPattern)){
		    				return rule;
		    			}
		    		}else if(rule.matchType==TYPE_HOST_URI){
		    			String target=serverName+uri;
		    			if(target!=null && target.matches(rule.matchPattern)){
		                    return rule;
		    			}		    			
		    		}     		
	    		}
	    	}    		
    	}
    	return null;
    }    
    
    public boolean isReplaceAll(){
    	return replaceAll;
    }
    
    public boolean isSkipContent(){
    	return skipContent;
    }
    
    public boolean isNewConnection(){
    	return newConnection;
    }
    public int getParseType(){
    	return parseType;
    }    
    
    public ArrayList getActions(){
    	return actions;
    }
    
    
    /**
     * One step of a rule: actionType is one of the TYPE_ constants, or 0 when the Type attribute
     * was not recognised; from and to are set only for ReplaceStr.
     */
    public static final class RuleAction{
        public static final int TYPE_DO_NOTHING=1;
        public static final int TYPE_REPLACE_HTTP=2;
        public static final int TYPE_REPLACE_LOCATION=3;
        public static final int TYPE_REPLACE_STR=4;
        
        
        protected int actionType;
        protected String[] args;
        protected String from;
        protected String to;
        
    }
    
    public static boolean isHackBrokenPipe(){
    	return hackBrokenPipe;
    }
    
}
