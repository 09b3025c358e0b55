/*
 * Rewrites the addresses in a parsed HTML page so that links, resources and URLs inside scripts go
 * through a proxy prefix, and gathers the serialized page in a buffer. The constructor registers
 * tag scanners on the given parser. Each visit method then handles one node kind, editing
 * attributes through rewriteUrl or rewriteHosts, and some of them append HTML to output, which
 * getResult returns. rewriteUrl reads hostMap and may add tunnel entries to both hostMap and
 * tunnelMap, so earlier rewrites affect later ones. baseSlashCount comes from the base href and is
 * reset by visitBaseHrefTag; it limits how far "../" paths may climb before they are rebased.
 */
package com.zaldavex.html.visitors;

import com.zaldavex.html.Parser;
import com.zaldavex.html.RemarkNode;
import com.zaldavex.html.StringNode;
import com.zaldavex.html.scanners.AnchorScanner;
import com.zaldavex.html.scanners.AppletScanner;
import com.zaldavex.html.scanners.BodyScanner;
import com.zaldavex.html.scanners.CodeTagScanner;
import com.zaldavex.html.scanners.FormScanner;
import com.zaldavex.html.scanners.FrameScanner;
import com.zaldavex.html.scanners.IFrameScanner;
import com.zaldavex.html.scanners.MetaTagScanner;
import com.zaldavex.html.scanners.OptionTagScanner;
import com.zaldavex.html.scanners.ScriptScanner;
import com.zaldavex.html.scanners.TableColumnScanner;
import com.zaldavex.html.scanners.TableScanner;
import com.zaldavex.html.tags.AnchorTag;
import com.zaldavex.html.tags.AppletTag;
import com.zaldavex.html.tags.BaseHrefTag;
import com.zaldavex.html.tags.BodyTag;
import com.zaldavex.html.tags.EndTag;
import com.zaldavex.html.tags.FormTag;
import com.zaldavex.html.tags.FrameTag;
import com.zaldavex.html.tags.IFrameTag;
import com.zaldavex.html.tags.ImageTag;
import com.zaldavex.html.tags.LinkTag;
import com.zaldavex.html.tags.MetaTag;
import com.zaldavex.html.tags.ScriptTag;
import com.zaldavex.html.tags.SourceTag;
import com.zaldavex.html.tags.TableColumn;
import com.zaldavex.html.tags.TableTag;
import com.zaldavex.html.tags.Tag;
import com.zaldavex.html.tags.TitleTag;
import com.zaldavex.vps.util.VPSUtility;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlModifyingVisitor extends NodeVisitor {
    private Parser parser;
    /**
     * Parsed as a java.net.URL to fill in script host and port values, and put in front of every
     * result that rewriteUrl builds with forceAbsolute set.
     */
    private String baseUrl;
    /**
     * Put in front of root-relative, protocol-relative and escaped-slash URLs; when it equals one
     * fixed literal, script bodies are not rewritten.
     */
    private String proxyPrefix;

    /**
     * Number of "/" in the base href, at least 1; resolveParentPath compares the count of leading
     * ".." segments with it.
     */
    private int baseSlashCount;
    /**
     * Keys are matched case-insensitively as substrings of a URL's host and values replace the
     * scheme and host; new tunnel entries are put into this caller-owned map.
     */
    private Map hostMap;
    /**
     * Collects the HTML appended by visitTag, visitStringNode and visitRemarkNode, in the order
     * those calls arrive.
     */
    private StringBuffer output;
    /**
     * Holds the html flag from the most recent visitRemarkNode call; isChildNodeAsCodeTag returns
     * it.
     */
    private boolean remark;
    // 모든 host명을 tunneling한다.
    private boolean longTunnel;
    // longTunnel이 아닐때만 적용되는 옵션으로 한 페이지에서 tunneleing 되어지는 호스트들은 모두 존재한다.
    private boolean tunnelOnly;
    /**
     * Only its scheme is read: a value starting with "https" picks the https branch when a
     * protocol-ternary expression in a script is collapsed.
     */
    private String pageUrl;
    
    /**
     * Created on the first tunnel and left null until then; maps each tunnelled original URL to
     * its generated prefix.
     */
    private Map tunnelMap;
    /**
     * Overwritten by each new tunnel, so it holds only the prefix made most recently.
     */
    private String tunnelPrefix;

    /**
     * Creating the visitor changes the parser passed in, because the scanners are added to it here
     * and not when the visitor is used.
     */
    public UrlModifyingVisitor(Parser parser, String baseUrl, String proxyPrefix, String baseHref, Map hostMap, boolean longTunnel, String pageUrl, boolean tunnelOnly) {
        super(true, false);
        this.parser = parser;
        this.baseUrl = baseUrl;
        this.proxyPrefix = proxyPrefix;
        // Counted from the unrewritten base href; a later base tag replaces this count with one
        // taken from its rewritten URL.
        this.baseSlashCount = countSegments(baseHref, "/");
        this.hostMap = hostMap;
        this.longTunnel = longTunnel;
        this.tunnelOnly = tunnelOnly;
        this.pageUrl = pageUrl;
        this.remark = false;
        output = new StringBuffer();

        AnchorScanner anchorScanner = new AnchorScanner();
        parser.addScanner(anchorScanner);
        parser.addScanner(anchorScanner.createLinkScanner("-l"));
        parser.addScanner(anchorScanner.createImageScanner("-i"));
        parser.addScanner(anchorScanner.createBaseHrefScanner("-b"));
        parser.addScanner(new MetaTagScanner("-m"));
        parser.addScanner(new FormScanner("-f", parser));
        parser.addScanner(new ScriptScanner("-s"));
        parser.addScanner(new FrameScanner("-r"));
        parser.addScanner(new BodyScanner("-o"));
        parser.addScanner(new TableScanner(parser));
        parser.addScanner(new TableColumnScanner("-c"));
        parser.addScanner(new AppletScanner("-a"));
        parser.addScanner(new IFrameScanner("-i"));
        parser.addScanner(new OptionTagScanner("-p"));
		parser.addScanner(new CodeTagScanner("-C"));
    }

    /**
     * Script-link hrefs hold script text rather than a URL, so they get host substitution only;
     * other hrefs go through rewriteUrl. Because rewriteUrl returns null for an empty string, an
     * empty href is set to null.
     */
    public void visitAnchorTag(AnchorTag anchor) {
        String href = anchor.getHref();

        if (anchor.isScriptLink()) {
            anchor.setHref(rewriteHosts(href));
        } else {
            anchor.setHref(rewriteUrl(href, false, false));
        }

        String target = anchor.getTarget();
        if (target != null) {
            anchor.setTarget(rewriteUrl(target, false, false));
        }

        String oldHref = anchor.getOldHref();
        if (oldHref != null) {
            anchor.setOldHref(rewriteUrl(oldHref, false, false));
        }

        String complexName = anchor.getComplexName();
        if (complexName != null) {
            anchor.setComplexName(rewriteUrl(complexName, false, false));
        }

        String name = anchor.getName();
        if (name != null) {
            anchor.setName(rewriteUrl(name, false, false));
        }

        // The attribute is looked up under five spellings to detect it, but the new value is built
        // from the "onDblClick" lookup and stored under that name.
        String onDblClick1 = anchor.getAttribute("onDblClick");
        String onDblClick2 = anchor.getAttribute("OnDblClick");
        String onDblClick3 = anchor.getAttribute("ONDBLCLICK");
        String onDblClick4 = anchor.getAttribute("ondblclick");
        String onDblClick5 = anchor.getAttribute("Ondblclick");
        if (onDblClick1 != null || onDblClick2 != null || onDblClick3 != null || onDblClick4 != null || onDblClick5 != null) {
            anchor.setAttribute("onDblClick", rewriteHosts(onDblClick1));
        }
        
        // As with double-click, any of five spellings triggers the rewrite, which reads the
        // "onclick" lookup and writes back under "onclick".
        String onClick1 = anchor.getAttribute("onclick");
        String onClick2 = anchor.getAttribute("onClick");
        String onClick3 = anchor.getAttribute("ONCLICK");
        String onClick4 = anchor.getAttribute("OnClick");
        String onClick5 = anchor.getAttribute("Onclick");
        if(onClick1 != null || onClick2 != null || onClick3 != null || onClick4 != null || onClick5 != null) {
           anchor.setAttribute("onclick", rewriteHosts(onClick1));
        }
    }

    /**
     * The link is rewritten before visitTag so that the serialized HTML carries the new address.
     */
    public void visitLinkTag(LinkTag link) {
        link.setLink(rewriteUrl(link.getLink(), false, false));
        visitTag(link);
    }

    public void visitImageTag(ImageTag image) {
        String oldSrc = image.getImageUrl();
        image.setImageUrl(rewriteUrl(oldSrc, false, false));
        visitTag(image);
    }
    
    public void visitSourceTag(SourceTag sourcetag) {
        String oldSrc = sourcetag.getSrc();
        sourcetag.setSrc(rewriteUrl(oldSrc, false, false));
        visitTag(sourcetag);
    }

    /**
     * Only refresh metas are changed; the quoted variant covers a value whose quotes were kept by
     * the parser.
     */
    public void visitMetaTag(MetaTag meta) {
        String httpEquiv = meta.getHttpEquiv();
        if ("Refresh".equalsIgnoreCase(httpEquiv) || "\"Refresh\"".equalsIgnoreCase(httpEquiv)) {
            String content = meta.getContent();
            if (content != null) {
                // Splits at the first "=", so "0;url=/p" keeps "0;url=" and rewrites "/p" to
                // proxyPrefix + "/p"; an "=" inside the URL's query stays with the URL.
                int offset = content.indexOf("=");
                if (offset >= 0) {
                    String url = content.substring(offset + 1);
                    url = rewriteUrl(url, false, false);
                    meta.setContent(content.substring(0, offset + 1) + url);
                }
            }
            String location = meta.getLocation();
            if (location != null) {
                int offset = location.indexOf("=");
                if (offset >= 0) {
                    String url = location.substring(offset + 1);
                    url = rewriteUrl(url, false, false);
                    meta.setLocation(location.substring(0, offset + 1) + url);
                }
            }
        }
        visitTag(meta);
    }

    /**
     * The base URL is made absolute (forceAbsolute), so "/dir/" becomes baseUrl + proxyPrefix +
     * "/dir/", and the slash count is taken again from that result for later "../" resolution.
     */
    public void visitBaseHrefTag(BaseHrefTag baseHref) {
        String href = baseHref.getBaseUrl();
        if (href != null) {
            String url = rewriteUrl(href, true, false);
            baseHref.setBaseUrl(url);
            baseSlashCount = countSegments(url, "/");
        }
    }

    /**
     * Rewrites src and data-url, then the script body, then fills in the port and host for upload
     * and download settings in that body.
     */
    public void visitScriptTag(ScriptTag script) {
        String src = script.getAttribute("SRC");
        if (src != null) {
            src = rewriteUrl(src, false, false);
            script.setAttribute("SRC", src);
        }
        String dataUrl = script.getAttribute("DATA-URL");
        if (dataUrl != null) {
            dataUrl = rewriteUrl(dataUrl, false, false);
            script.setAttribute("DATA-URL", dataUrl);
        }
        String content = script.getScriptCode();
        if (content != null && !"".equals(content) && !"/A9230433434201835366066374".equals(proxyPrefix)) {
            content = rewriteScriptText(content);
            
            try {
	                if(content.indexOf("Upload.UpPort=81")>0){	
	                	URL rUrl = new URL(baseUrl);
		    			int portStringIndex = content.indexOf("Upload.UpPort=81");
		    			if(portStringIndex >= 0){
		    				int remotePort = rUrl.getPort() < 0 ? rUrl.getDefaultPort() : rUrl.getPort();
		    				content = content.substring(0, portStringIndex+14)+remotePort +content.substring(portStringIndex+16);
		    			}	    			
		    						    			
		    			// 17 is the length of Upload.ServerIP=" including its quote; the text up
		    			// to the next quote is replaced by baseUrl's host.
		    			int index1 = content.indexOf("Upload.ServerIP=\"");
		    			if(index1 >= 0 ){
		    				int index2 = content.indexOf("\"", index1+17);		    	
		    				if(index2 >= 0)	   				
		    					content = content.substring(0, index1+17)+rUrl.getHost()+content.substring(index2);
		    			}
	                } else if(content.indexOf("Dnload.WebPort=81")>0){	                	
	                	URL rUrl = new URL(baseUrl);
		    			// Same splice as for upload: 15 is the length of "Dnload.WebPort=" and 17
		    			// also skips the "81".
		    			int portStringIndex = content.indexOf("Dnload.WebPort=81");
		    			if(portStringIndex >= 0){
		    				int remotePort = rUrl.getPort() < 0 ? rUrl.getDefaultPort() : rUrl.getPort();
		    				content = content.substring(0, portStringIndex+15)+remotePort +content.substring(portStringIndex+17);
		    			}	    			
		    						    			
		    			int index1 = content.indexOf("Dnload.ServerIP=\"");
			    			if(index1 >= 0 ){
			    				int index2 = content.indexOf("\"", index1+17);		    	
			    				if(index2 >= 0)	   				
			    					content = content.substring(0, index1+17)+rUrl.getHost()+content.substring(index2);
			    			}	    			
	                }
            } catch(Exception e){
            }
            // A malformed baseUrl throws inside the try and the exception is swallowed, so the
            // text stored here keeps the edits made before the failure.
            script.setScriptCode(content);
        }
    }
    
    /**
     * The pattern is compiled on every call. Its alternatives match quoted strings that start with
     * a (possibly backslash-escaped) slash, domain= and path= assignments, http and https URLs
     * with a plain, escaped or percent-encoded "://", .push([...]) calls that mention domain,
     * url(...) expressions, a protocol ternary followed by a concatenated host, and
     * document.domain.
     */
    public String rewriteScriptText(String content) {
        String patternString = "([\"']\\\\*/)[^>]\\w.*?[\"']|([\"' ;,.][Dd][Oo][Mm][Aa][Ii][Nn] *=[^=])|([\"' ;,.][Pp][Aa][Tt][Hh] *=[^=])|([\"' ;,\\\\t][Hh][Tt][Tt][Pp][Ss]:\\\\*/\\\\*/)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp]:\\\\*/\\\\*/)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp][Ss]%3A%2F%2F)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp]%3A%2F%2F)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|\\.[Pp][Uu][Ss][Hh]\\(\\[['\"][^;]*[Dd][Oo][Mm][Aa][Ii][Nn][^;]*['\"]\\, *['\"].*\\..*['\"]\\]\\)|url\\([^;]*\\.[^;]*\\)|\\([\"']https?:[\"'] *== *document\\.location\\.protocol *\\? *([\"']https?:\\\\*/\\\\*/)\\w*[^.]*[\"'] *: *([\"']https?:\\\\*/\\\\*/)\\w*[^.]*['\"]\\) *\\+[ \t\n\r'\"]*[^\"';+:]*\\.\\w[^'\";+:]*?[\"']|([\"' ;,.]document\\.[Dd][Oo][Mm][Aa][Ii][Nn])"; 
        // 대소문자는 구별하지 않는다.
        int flags = Pattern.CASE_INSENSITIVE;
        Pattern pattern = Pattern.compile(patternString, flags);
        return rewriteWithPattern(content, pattern);
    }
    
    /**
     * Uses appendReplacement and appendTail, so a match handled by continue gets no replacement
     * and its text is copied unchanged with the next segment. Replacement strings are read with $
     * and backslash meaning, which is why rewritten URLs have "$" escaped. The branches are tested
     * in order, so a match containing "domain=" is treated as a cookie setting even if it also
     * looks like a URL.
     */
    private String rewriteWithPattern(String content, Pattern pattern) {
        Matcher matcher = pattern.matcher(content);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // 앞뒤 한 글자씩 제외한 매칭 문자열
            String outReplacement = matcher.group().substring(1, matcher.group().length() - 1);
            String inReplacement = outReplacement;

            // The first character of the match and the character after "=" are kept, and the word
            // becomes CLIENT_DOMAIN_SETTING, so ".domain='" turns into ".CLIENT_DOMAIN_SETTING='"
            // and " domain =x" into " CLIENT_DOMAIN_SETTING=x".
            if ((matcher.group().toLowerCase().indexOf("domain=") >= 0) || (matcher.group().toLowerCase().indexOf("domain =") >= 0)) {
                char precharChar = content.charAt(matcher.start());
                matcher.appendReplacement(result, precharChar + "CLIENT_DOMAIN_SETTING" + "=" + Matcher.quoteReplacement(matcher.group().substring(matcher.group().length() - 1)));
            } else if (matcher.group().toLowerCase().indexOf("document.domain") >= 0) {
                char precharChar = content.charAt(matcher.start());
                matcher.appendReplacement(result, precharChar + "''");
            } else if ((matcher.group().toLowerCase().indexOf("path=") >= 0) || (matcher.group().toLowerCase().indexOf("path =") >= 0)) {
                char precharChar = content.charAt(matcher.start());
                matcher.appendReplacement(result, precharChar + "CLIENT_PATH_SETTING" + "=" + Matcher.quoteReplacement(matcher.group().substring(matcher.group().length() - 1)));
            } else if (matcher.group().toLowerCase().startsWith(".push([") && (matcher.group().toLowerCase().indexOf("domain") >= 0)) {
                char precharChar = content.charAt(matcher.start());
                String domainString = matcher.group().substring(7);

                String outDomainString = null;
                if (domainString.startsWith("'")) {
                    outDomainString = domainString.substring(1, domainString.indexOf("'", 1));
                } else if (domainString.startsWith("\"")) {
                    outDomainString = domainString.substring(1, domainString.indexOf("\"", 1));
                } else {
                    outDomainString = domainString.substring(0, domainString.indexOf(",", 0));
                }

                String setting = "CLIENT_DOMAIN_SETTING=";
                setting = VPSUtility.replaceString(matcher.group(), outDomainString, setting, false);
                matcher.appendReplacement(result, precharChar + setting.substring(1));
            } else if (matcher.group().toLowerCase().startsWith("url(")) {
                String group = matcher.group();
                String url = group.substring(4, group.length() - 1);
                url = rewriteUrl(url, false, true);
                url = VPSUtility.replaceString(url, "$", "\\$", true);
                matcher.appendReplacement(result, "url(" + url + ")");
            } else if (matcher.group().indexOf("== document.location.protocol") >= 0) {
                String httpUrl = null;
                String httpsUrl = null;
                Pattern pDomainPattern = Pattern.compile("\\+ *[\"'].*[\"']");
                Matcher pDomainMatch = pDomainPattern.matcher(matcher.group());
                String pDomainString = "";
                if(pDomainMatch.find()){
                    pDomainString = pDomainMatch.group();
                }

                String pDomain = "";
                String quote = "";
                if(pDomainString.indexOf("'") >= 0){
                    pDomain = pDomainString.substring(pDomainString.indexOf("'") + 1, pDomainString.lastIndexOf("'"));
                    quote =  "'";
                } else {
                    pDomain = pDomainString.substring(pDomainString.indexOf("\"") + 1, pDomainString.lastIndexOf("\""));
                    quote =  "\"";
                }
                // A concatenated part like "//x.com" would otherwise double the slashes after the
                // host prefix.
                if(pDomain.startsWith("//")){
                pDomain = pDomain.substring(2);
                }

                String httpModifiedUrl = "";
                String httpsModifiedUrl = "";
                
                int httpsIdx = matcher.group().indexOf("https");
                int httpsIdx2 = 0;
                boolean httpsFlag = pageUrl.startsWith("https");

                if(httpsIdx >= 0){
                    String httpsUrlString = matcher.group().substring(httpsIdx + 5);
                    httpsIdx2 = httpsUrlString.indexOf("https");
                    String httpsUrlString2 = httpsUrlString.substring(httpsIdx2 + 5);
                    if(httpsIdx2 >= 0){
                        httpsUrlString = httpsUrlString2.substring(0, httpsUrlString2.indexOf(quote));
                    }
                    httpsUrl = "https" + httpsUrlString + pDomain;
                } 

                int httpIdx = matcher.group().indexOf("http:");
                int httpIdx2 = 0;
                if(httpIdx >= 0){
                    String httpUrlString = matcher.group().substring(httpIdx + 5);
                    httpIdx2 = httpUrlString.indexOf("http:");
                    String httpUrlString2 = httpUrlString.substring(httpIdx2 + 5);
                    if(httpIdx2 >= 0) {
                        httpUrlString2 = httpUrlString2.substring(0, httpUrlString2.indexOf(quote));
                    } else {
                        httpUrlString2 = httpUrlString.substring(0, httpUrlString.indexOf(quote));
                    }
                    httpUrl = "http:" + httpUrlString2 + pDomain;
                } 

                httpModifiedUrl = rewriteUrl(httpUrl, false, true);
                httpsModifiedUrl = rewriteUrl(httpsUrl, false, true);
                httpModifiedUrl = VPSUtility.replaceString(httpModifiedUrl, "$", "\\$", true);
                httpsModifiedUrl = VPSUtility.replaceString(httpsModifiedUrl, "$", "\\$", true);
                String replacement = "";
                if(httpsFlag){
                    replacement = quote + httpsModifiedUrl + quote + ";";
                }else {
                    replacement = quote + httpModifiedUrl + quote + ";";
                }
                matcher.appendReplacement(result, replacement);
            } else {
				 if (inReplacement != null && !"".equals(inReplacement)) {
					 String modifiedUrl = "";
					 String redirectUrl = "";
					 String groupUrl = matcher.group();
					 // 시작하는 / 카운트
					 if (groupUrl.startsWith("\"/") || groupUrl.startsWith("'/") || groupUrl.startsWith("\"\\/") || groupUrl.startsWith("'\\/") || groupUrl.startsWith("\"\\\\\\\\\\\\/") || groupUrl.startsWith("'\\\\\\\\\\\\/") || groupUrl.startsWith("\"\\\\\\/") || groupUrl.startsWith("'\\\\\\/") || groupUrl.startsWith("\"\\\\/") || groupUrl.startsWith("'\\\\/")) {
						 String tempText = matcher.group();
						 int slashCount = 0;
						 // Strips one leading character per pass while the rest starts with "//",
						 // so slashCount is 1 for a single slash and 2 for a protocol-relative
						 // "//host" string; the result is used only for the filter that follows.
						 do {
							 tempText = tempText.substring(1);
							 slashCount++;
						 } while(tempText.startsWith("//"));
						 if(slashCount==1)
							 redirectUrl = tempText.substring(1);
						 else
							 redirectUrl = tempText.substring(tempText.indexOf("/")+slashCount-1);
						 modifiedUrl = redirectUrl.substring(1);
						 // 경로나 파일로 보이지 않는 문자열은 건너뛴다.
						 boolean isUrlOrJs = false;
						 if(modifiedUrl.indexOf(".") >= 0 || modifiedUrl.indexOf("/") >= 0 || modifiedUrl.indexOf("?") >= 0) {
							 isUrlOrJs = true;
						 }
						 if(isUrlOrJs == false || modifiedUrl.startsWith("_") || modifiedUrl.startsWith("\\u") || modifiedUrl.startsWith(".*") || modifiedUrl.startsWith("/_") || modifiedUrl.startsWith(" ") || modifiedUrl.startsWith("\t") || modifiedUrl.trim().indexOf("\n") >= 0 || modifiedUrl.trim().indexOf("\r") >= 0) {
							 continue;
						 }
					 } else {
						 if (matcher.group().startsWith(";") || matcher.group().startsWith(",")) {
							 inReplacement = inReplacement.substring(1);
						 }
					 }
					 // The character before the match, or a space at offset 0; a backslash here
					 // means the closing quote was itself escaped and must stay escaped after the
					 // rewrite.
					 char precharChar = matcher.start() > 0 ? content.charAt(matcher.start() - 1) : ' ';
					 // skipQuotes is set because the code below rebuilds the delimiters itself
					 // from the match's first and last characters.
					 outReplacement = rewriteUrl(inReplacement, false, true);
					 outReplacement = VPSUtility.replaceString(outReplacement, "$", "\\$", true);
					 // $ 처리를 위한 replaceAll 기능에 의존적이다.
					 String firstChar = "";
					 // A leading space is put back only in front; a leading ";" or "," is put back
					 // on both sides. The closing quote is then added again, doubled in escaping
					 // when precharChar is a backslash.
					 if (matcher.group().startsWith(" ") || matcher.group().startsWith(";") || matcher.group().startsWith(",")) {
						 firstChar = matcher.group().substring(0, 1);
						 if(firstChar.equals(" ")) {
							 outReplacement = firstChar + outReplacement;
						 } else {
							 outReplacement = firstChar + outReplacement + firstChar;
						 }
						 if (matcher.group().endsWith("\\\"")) {
							 if (precharChar == '\\') {
								 outReplacement = outReplacement + "\\\\\"";
							 } else {
								 outReplacement = outReplacement + "\\\"";
							 }
						 } else if (matcher.group().endsWith("\"")) {
							 if (precharChar == '\\') {
								 outReplacement = outReplacement + "\\\"";
							 } else {
								 outReplacement = outReplacement + "\"";
							 }
						 } else if (matcher.group().endsWith("'")) {
							 if (precharChar == '\\') {
								 outReplacement = outReplacement + "\\'";
							 } else {
								 outReplacement = outReplacement + "'";
							 }
						 }
					 } else {
						 // When keepFirstChar is false, the opening delimiter is taken from the
						 // closing one, so a match ending in "'" is written back as '...' even if
						 // it opened with another character.
						 String beforeFirstChar = "";
						 boolean keepFirstChar=false;
						 // Keeps a non-quote, non-space leading delimiter in front of an absolute
						 // http match, so the character before the URL in the script survives.
						 if ((matcher.group().indexOf("http") >= 0) && !(matcher.group().startsWith("\"") || matcher.group().startsWith("'") || matcher.group().startsWith(" ") || matcher.group().startsWith("http"))) {
							 keepFirstChar = true;
							 beforeFirstChar=matcher.group().substring(0,1);
						 }
						 if (matcher.group().endsWith("\\\"")) {
							 if (precharChar == '\\') {
								 if(keepFirstChar==false) {
									 outReplacement = "\"" + outReplacement + "\\\\\"";
								 } else {
									 outReplacement = beforeFirstChar + outReplacement + "\\\\\"";
								 }
							 } else {
								 if(keepFirstChar==false) {
									 outReplacement = "\"" + outReplacement + "\\\"";
								 } else {
									 outReplacement = beforeFirstChar + outReplacement + "\\\"";
								 }
							 }
						 } else if (matcher.group().endsWith("\"")) {
							 if (precharChar == '\\') {
								 if(keepFirstChar==false) {
									 outReplacement = "\"" + outReplacement + "\\\"";
								 } else {
									 outReplacement = beforeFirstChar + outReplacement + "\\\"";
								 }
							 } else {
								 if(keepFirstChar==false) {
									 outReplacement = "\"" + outReplacement + "\"";
								 } else {
									 outReplacement = beforeFirstChar + outReplacement + "\"";
								 }
							 }
						 } else if (matcher.group().endsWith("'")) {
							 if (precharChar == '\\') {
								 if(keepFirstChar==false) {
									 outReplacement = "'" + outReplacement + "\\'";
								 } else {
									 outReplacement = beforeFirstChar + outReplacement + "\\'";
								 }
							 } else {
								 if(keepFirstChar==false) {
									 outReplacement = "'" + outReplacement + "'";
								 } else {
									 outReplacement = beforeFirstChar + outReplacement + "'";
								 }
							 }
						 }
					 }
					 matcher.appendReplacement(result, outReplacement);
				 }
             }
        }
        // Copies the text after the last replaced match, including any trailing skipped matches.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The value is read through getFrameLocation but written to the SRC attribute.
     */
    public void visitFrameTag(FrameTag frame) {
        String src = frame.getFrameLocation();
        if (src != null) {
            frame.setAttribute("SRC", rewriteUrl(src, false, false));
        }
    }

    public void visitBodyTag(BodyTag body) {
        String background = body.getAttribute("BACKGROUND");
        if (background != null) {
            body.setAttribute("BACKGROUND", rewriteUrl(background, false, false));
        }
    }

    public void visitTableTag(TableTag table) {
        String background = table.getAttribute("BACKGROUND");
        if (background != null) {
            table.setAttribute("BACKGROUND", rewriteUrl(background, false, false));
        }
    }

    public void visitTableColumn(TableColumn column) {
        String background = column.getAttribute("BACKGROUND");
        if (background != null) {
            column.setAttribute("BACKGROUND", rewriteUrl(background, false, false));
        }
    }

    public void visitAppletTag(AppletTag applet) {
        String codeBase = applet.getCodeBase();
        if (codeBase != null) {
            applet.setCodeBase(rewriteUrl(codeBase, false, false));
        }
        String code = applet.getAttribute("CODE");
        if (code != null) {
            applet.setAttribute("CODE", rewriteUrl(code, false, false));
        }
    }

    /**
     * The method value goes through rewriteUrl too; a plain value like "post" reaches the final
     * else with forceAbsolute false and comes back unchanged.
     */
    public void visitFormTag(FormTag form) {
        String action = form.getAction();
        if (action != null) {
            form.setAction(rewriteUrl(action, false, false));
        }
        String method = form.getMethod();
        if (method != null) {
            form.setMethod(rewriteUrl(method, false, false));
        }
    }
	
    /**
     * A blank SRC is replaced with the fixed name "dumy.html" and is not passed to rewriteUrl.
     */
    public void visitIFrameTag(IFrameTag iframe) {
        String src = iframe.getAttribute("SRC");
        if (src != null) {
            if (src.trim().length() == 0) {
                src = "dumy.html";
            } else {
                src = rewriteUrl(src, false, false);
            }
            iframe.setAttribute("SRC", src);
        }
    }

    public void visitEndTag(EndTag endTag) {
        visitTag(endTag);
    }

    public void visitTitleTag(TitleTag title) {
        visitTag(title);
    }

    /**
     * Serializes the tag as it is now, so any attribute rewrite must come before this call, as in
     * visitLinkTag and visitImageTag.
     */
    public void visitTag(Tag tag) {
        output.append(tag.toHtml());
    }

    /**
     * The attribute is rewritten as a URL and then has host names replaced, so host text left
     * after rewriteUrl is still mapped.
     */
    public void visitTagAttribute(Tag tag, String attribute) {
        String url = tag.getAttribute(attribute);
        if (url != null) {
            tag.setAttribute(attribute, rewriteHosts(rewriteUrl(url, false, false)));
        }
    }

    public void visitStringNode(StringNode text) {
        output.append(text.toHtml());
    }

    public void visitRemarkNode(RemarkNode remark, boolean html) {
        this.remark = html;
        output.append(remark.toHtml());
    }

    public boolean isChildNodeAsCodeTag() {
        return remark;
    }

    public String getResult() {
        return output.toString();
    }
    
    /**
     * Returns null until rewriteUrl has created at least one tunnel.
     */
    public Map getDicoveredServer() {
    	return this.tunnelMap;
    }

	/**
	 * Returns null for null or empty input. One pair of surrounding quotes is removed and put back
	 * only when skipQuotes is false. The prefix checks run in a set order: longer escaped-slash
	 * forms come before shorter ones, because "\/\/" also starts with "\/" and the six-backslash
	 * form also starts with three.
	 */
	private String rewriteUrl(String url, boolean forceAbsolute, boolean skipQuotes) {
		if (url == null || "".equals(url)) {
			return null;
		}
		String quote = "";
		if ((url.startsWith("'") || url.startsWith("\""))) {
			quote = url.substring(0, 1);
			url = url.substring(1);
			if (url.endsWith("'") || url.endsWith("\"")) {
				url = url.substring(0, url.length() - 1);
			}
		}
		try {
			// A percent-encoded "://" right after a leading scheme is decoded first so that the
			// scheme and slash checks below can see it. A decoding failure leaves url as it was.
			int encodedIndex = url.indexOf("%3A%2F%2F");
			if (encodedIndex > 0 && url.substring(0, encodedIndex).matches("[A-Za-z]+")) {
				url = URLDecoder.decode(url, "UTF-8");
			}
		} catch(Exception e) {
			// do nothing
		}
		String lowerCaseUrl = url.toLowerCase().trim();
		// countOccurrences stops at 2, so dotCount is 0, 1 or 2 and the test only asks whether the
		// host part has at least two dots.
		if (url.startsWith("//")) {
			int index = 0;
			String urlDomainString = VPSUtility.getServerName(url, 2, index, "");
			
			int dotCount = countOccurrences(urlDomainString, '.', 2);
			if (dotCount > 1) {
				// When dotCount is over 1, everything up to the first slash after the leading
				// pair is dropped, so "//a.b.c/x" ends as proxyPrefix + "/x". Otherwise only one
				// slash is dropped, so "//h/x" ends as proxyPrefix + "/h/x".
				index = url.indexOf("/", 2) >= 0 ? url.indexOf("/", 2) - 1 : url.length() - 1;
			}
			url = url.substring(index);
			url = url.substring(1);
			url = proxyPrefix + url;
		} else if (url.startsWith("\\/\\/")) {
			url = url.substring(2);
			url = unescape(url);
			url = proxyPrefix + url;
		} else if (url.startsWith("\\\\\\/\\\\\\/")) {
			url = url.substring(4);
			url = unescape(url);
			url = unescape(url);
			url = proxyPrefix + url;
		} else if (url.startsWith("\\\\\\\\\\\\/")) {
			url = unescape(url);
			url = unescape(url);
			url = unescape(url);
			url = unescape(url);
			url = unescape(url);
			url = unescape(url);
			if (url.endsWith("\\")) {
				url = url.substring(0, url.length() - 1);
			}
			url = proxyPrefix + url;
		} else if (url.startsWith("\\\\\\/")) {
			url = unescape(url);
			url = unescape(url);
			url = unescape(url);
			if (url.endsWith("\\")) {
				url = url.substring(0, url.length() - 1);
			}
			url = proxyPrefix + url;
		} else if (url.startsWith("\\/") && !url.startsWith("\\/u0") && !url.startsWith("\\/+")) {
			url = url.substring(1);
			url = unescape(url);
			if (url.endsWith("\\")) {
				url = url.substring(0, url.length() - 1);
			}
			url = proxyPrefix + url;
		} else if (url.startsWith("/")) {
			if (!url.startsWith("/A92304")) {
				url = proxyPrefix + url;
			}
		} else if (url.startsWith("../")) {
			url = resolveParentPath(url);
		} else if (lowerCaseUrl.startsWith("http")) {
			// Only the first form found among "://", ":\/\/" and ":\\\/\\\/" is used to locate the
			// host; the escaped forms are unescaped as many times as they are escaped.
			int index = url.indexOf("://");
			int escapedSlashIndex = url.indexOf(":\\/\\/");
			int doubleEscapedSlashIndex = url.indexOf(":\\\\\\/\\\\\\/");
			if (index > 0 || escapedSlashIndex > 0 || doubleEscapedSlashIndex > 0) {
				String host = "";
				if (index > 0) {
					host = VPSUtility.getServerName(url, index, 3, "");
				} else if (escapedSlashIndex > 0) {
					host = VPSUtility.getServerName(url, escapedSlashIndex, 5, "\\");
					url = unescape(url);
					host = unescape(host);
				} else {
					host = VPSUtility.getServerName(url, doubleEscapedSlashIndex, 9, "\\\\\\");
					url = unescape(url);
					url = unescape(url);
					host = unescape(host);
					host = unescape(host);
				}
				// 비교될 host 정보와 urlPath 정보.
				String lowerHost = host.toLowerCase();
				boolean existence = false;
				// The first entry, in the map's iteration order, whose key occurs anywhere in the
				// host wins. The URL text after the first host.length() characters is kept as the
				// path, an empty remainder becomes "/", and a leading "//" is reduced to one
				// slash.
				for (Iterator it = hostMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					if (lowerHost.indexOf(((String) entry.getKey()).toLowerCase()) >= 0) {
						String hostRemain = url.substring(lowerHost.length());
						if (!hostRemain.startsWith("/")) {
							hostRemain = "/" + hostRemain;
						}
						if (hostRemain.startsWith("//")) {
							hostRemain = hostRemain.substring(1);
						}
						url = (String) entry.getValue() + hostRemain;
						existence = true;
						break;
					}
				}
				// 맵에 등록된 URL 정보가 없고 longTunnel 설정일 경우(또는 tunnelOnly 설정일 경우) 터널을 만들어 처리해 준다.
				if (!existence && (longTunnel || tunnelOnly)) {
					// host 가 키값이 된다. 터널의 키값을 만들어 준다.
					tunnelPrefix = "/A92304" + VPSUtility.myCrypto(100, host, "tunneling", 20);
					// Tunnelling applies to an unmapped host when longTunnel or tunnelOnly is
					// set. The host goes into hostMap, which
					// is the caller's map, so later URLs and rewriteHosts reuse the same prefix.
					hostMap.put(host, tunnelPrefix);
					// The put into hostMap happens after the lookup loop has ended, so it does not
					// disturb that iterator. tunnelMap is keyed by the full URL, so two URLs on
					// the same host add two entries with the same prefix.
					if(tunnelMap == null) tunnelMap = new HashMap();
					tunnelMap.put(url, tunnelPrefix);
					// Unlike the mapped case, an empty remainder stays empty. For "\/x\/y", the
					// "\/" branch keeps "/x\/y", and removing every backslash gives "/x/y".
					String hostRemain = url.substring(host.length());
					if (!hostRemain.startsWith("/") && !hostRemain.startsWith("\\/") && !hostRemain.startsWith("\\\\/") && !hostRemain.startsWith("\\\\\\/") && !"".equals(hostRemain)) {
						hostRemain = "/" + hostRemain;
					}
					if (hostRemain.startsWith("//")) {
						hostRemain = hostRemain.substring(1);
					}
					if (hostRemain.startsWith("\\/")) {
						if (hostRemain.length() <= 2) {
							hostRemain = hostRemain.substring(2);
						} else {
							hostRemain = hostRemain.substring(1);
						}

						if (hostRemain.endsWith("\\")) {
							hostRemain = hostRemain.substring(0, hostRemain.lastIndexOf("\\"));
						}
					}
					if (hostRemain.startsWith("\\\\\\/")) {
						if (hostRemain.endsWith("\\")) {
							hostRemain = hostRemain.substring(0, hostRemain.lastIndexOf("\\"));
						}
					}
					hostRemain = hostRemain.replace("\\", "");
					url = tunnelPrefix + hostRemain;
				}
			}
		} else {
			// Relative URLs stay unchanged unless forceAbsolute is set; then "a/b" becomes
			// proxyPrefix + "/a/b" before baseUrl is added below.
			if (forceAbsolute) {
				if (!url.startsWith("/")) {
					url = "/" + url;
				}
				if (url.startsWith("//")) {
					url = url.substring(1);
				}
				url = proxyPrefix + url;
			}
		}
		// Applies to every branch, so with forceAbsolute a host-mapped URL also gets baseUrl in
		// front.
		if (forceAbsolute) {
			url = baseUrl + url;
		}
		if (!skipQuotes && quote.length() > 0) {
			url = quote + url + quote;
		}
		return url;
	}

    /**
     * Counts leading ".." segments. With baseSlashCount 3, "../../../img/a.gif" has 3, so the text
     * after the last "../" (offset 6, cut at 8) gives proxyPrefix + "/img/a.gif". Fewer levels
     * leave the path relative.
     */
    private String resolveParentPath(String url) {
        String[] segments = url.split("/");
        int index = 0;
        for (index = 0; index < segments.length; index++) {
            if (!"..".equals(segments[index])) {
                break;
            }
        }
        if (index >= baseSlashCount) {
            int offset = url.lastIndexOf("../");
            return proxyPrefix + url.substring(offset + 2);
        }
        return url;
    }

    /**
     * Counts the occurrences of token, but returns 1 for both zero and one: "/a/b/" gives 3 and
     * "a" gives 1.
     */
    private int countSegments(String url, String token) {
        int count = 1;
        int index = url.indexOf(token);
        while ((index = url.indexOf(token, index + token.length())) >= 0) {
            count++;
        }
        return count;
    }

    /**
     * Unescapes first so escaped host names can match, then applies each hostMap entry in
     * iteration order, including tunnel prefixes added earlier by rewriteUrl; where keys overlap,
     * that order decides the result.
     */
    private String rewriteHosts(String text) {
	    text = unescape(text);
        for (Iterator it = hostMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            text = VPSUtility.replaceString(text, (String) entry.getKey(), (String) entry.getValue(), true);
        }
        return text;
    }

    /**
     * Takes one level of backslash escaping off: a backslash and the character after it become
     * that character, so "\\/" gives "/" and "\\\\\\/" gives "\\/".
     */
    private static String unescape(String text) {
        // Text that is null or has no backslash comes back as the same object. A lone trailing
        // backslash is kept, because there is no character after it to take its place.
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Counts c in text, up to limit.
     */
    private static int countOccurrences(String text, char c, int limit) {
        int count = 0;
        // Stopping at limit ends the scan early, so the result never exceeds limit.
        for (int i = 0; i < text.length() && count < limit; i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }
}
