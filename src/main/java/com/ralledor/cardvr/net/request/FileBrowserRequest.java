/*
 * Asks the host from ApiUrls.getHost for one page of a directory listing and turns the XML reply
 * into a FileBrowserResult. requestDirectory builds the query and remembers property, which
 * parseDirectory (reached through parseResponse) needs later, so a reply must be parsed by the
 * request that sent it. A page counts as the last one when it holds fewer than 30 entries, the
 * page size listDirectory asks for.
 */
package com.ralledor.cardvr.net.request;

import android.content.Context;

import com.ralledor.cardvr.api.ApiUrls;
import com.ralledor.cardvr.model.FileBrowserModel;
import com.ralledor.cardvr.model.FileBrowserResult;
import com.ralledor.cardvr.model.FileNode;
import com.ralledor.cardvr.net.Callback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileBrowserRequest extends BaseRequest {

    private int fromIndex;
    /**
     * Set by requestDirectory and handed to FileBrowserModel when the reply is parsed.
     */
    private String property;


    public FileBrowserRequest(Context context, Callback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(String response) {
        return parseDirectory(response);
    }


    /**
     * Fixed page of 30 with action 0, which maps to "dir"; parseDirectory treats exactly 30
     * entries as a page that may have more after it.
     */
    public void listDirectory(String property, FileNode.Format format, int fromIndex) {
        requestDirectory(0, property, format, 30, fromIndex);
    }

    /**
     * Any action other than 0 selects "reardir". With no host the URL stays empty and is still
     * handed to the service.
     */
    public void requestDirectory(int action, String property, FileNode.Format format, int count, int fromIndex) {
        this.property = property;
        this.fromIndex = fromIndex;
        String url = "";
        String host = ApiUrls.getHost(context);
        if (host != null) {
            Map<String, String> params = new HashMap<>();
            params.put("action", action == 0 ? "dir" : "reardir");
            params.put("property", property);
            params.put("format", format.name());
            params.put("count", Integer.toString(count));
            params.put("from", Integer.toString(fromIndex));
            params.put("backward", Integer.toString(1));

            // HashMap iteration order decides the parameter order; the first pair gets '?' and the
            // rest '&', e.g. ?count=30&from=0&..., with values appended without URL encoding.
            StringBuilder strb = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (strb.length() <= 0) {
                    strb.append("?");
                } else {
                    strb.append("&");
                }
                strb.append(entry.getKey() + "=" + entry.getValue());
            }

            url = "http://" + host + ApiUrls.COMMAND_PATH + strb.toString();
        }
        getService().sendRequest(url, this, false, false, false);
    }

    public FileBrowserResult parseDirectory(String content) {
        // If the text has no '>', lastIndexOf gives -1 and the string becomes empty, so parsing
        // fails and document stays null.
        content = content.substring(0, content.lastIndexOf(">") + 1);   //销毁掉千奇百怪的无意义字符
        Document document = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            document = db.parse(is);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a failed parse the result keeps completed false and gets no file list at all.
        FileBrowserResult result = new FileBrowserResult();
        result.setCompleted(false);
        if (document != null) {
            result.setFileList(new ArrayList<FileNode>());
            try {
                int count = FileBrowserModel.parseDirectoryModel(document, property, result.getFileList());
                // A short page means the listing ended: 12 entries give completed true and amount
                // 12, while 30 leave completed false so another page can be requested.
                result.setCompleted(count != 30);
                result.setAmount(count);
            } catch (FileBrowserModel.ModelException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
