package stubs;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the opmn server, the process manager itself, which is not rebuilt here: it manages
 * no real process. For one home it listens on loopback at the request port of
 * opmn/conf/opmn.xml, keeps the process table of opmn/conf/processes.xml in memory and answers
 * two HTTP GET requests:
 *   dms?scope=..&ias-component=..&process-type=..  the matching processes, as that table's XML;
 *   start?scope=instance:<name>&ias-component=..   marks those processes Alive.
 * No scope or "instance" is the home's own instance (the first in its opmn.xml), "cluster" every
 * instance, "instance:a:b" the named ones. A bad scope or an unknown instance answers 400.
 */
public class OpmnServer implements HttpHandler {

    private Document table;
    private String localInstance;

    private OpmnServer(Document table, String localInstance) {
        this.table = table;
        this.localInstance = localInstance;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java stubs.OpmnServer <oracleHome>");
            System.exit(1);
        }
        String sep = File.separator;
        String conf = args[0] + sep + "opmn" + sep + "conf" + sep;
        Document opmn = parse(new File(conf + "opmn.xml"));
        Element ons = (Element)opmn.getElementsByTagName("notification-server").item(0);
        Element port = (Element)ons.getElementsByTagName("port").item(0);
        int requestPort = Integer.parseInt(port.getAttribute("request"));
        Element ins = (Element)opmn.getElementsByTagName("ias-instance").item(0);

        HttpServer http = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), requestPort), 0);
        http.createContext("/", new OpmnServer(parse(new File(conf + "processes.xml")),
                                               ins.getAttribute("id")));
        http.start();
        System.out.println("opmn started on " + http.getAddress());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Map params = params(exchange.getRequestURI().getRawQuery());
            Element[] instances = select((String)params.get("scope"));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/dms"))
                body = dms(instances, (String)params.get("ias-component"),
                           (String)params.get("process-type"));
            else if (path.equals("/start"))
                body = start(instances, (String)params.get("ias-component"));
            else
                throw new IllegalArgumentException("Unknown request: " + path);
        } catch (IllegalArgumentException e) {
            code = 400;
            body = e.getMessage() + "\n";
        } catch (Exception e) {
            code = 500;
            body = e.toString() + "\n";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Element[] select(String scope) {
        NodeList all = table.getElementsByTagName("ias-instance");
        String[] names;
        if (scope == null || scope.equals("instance"))
            names = new String[] {localInstance};
        else if (scope.equals("cluster")) {
            Element[] found = new Element[all.getLength()];
            for (int i = 0; i < found.length; i++)
                found[i] = (Element)all.item(i);
            return found;
        }
        else if (scope.startsWith("instance:"))
            names = scope.substring("instance:".length()).split(":");
        else
            throw new IllegalArgumentException("Invalid scope: " + scope);

        Element[] found = new Element[names.length];
        for (int n = 0; n < names.length; n++) {
            for (int i = 0; i < all.getLength(); i++) {
                if (((Element)all.item(i)).getAttribute("id").equals(names[n]))
                    found[n] = (Element)all.item(i);
            }
            if (found[n] == null)
                throw new IllegalArgumentException("Unknown ias-instance: " + names[n]);
        }
        return found;
    }

    private String dms(Element[] instances, String component, String processType)
    throws Exception {
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element response = answer.createElement("response");
        answer.appendChild(response);
        for (int i = 0; i < instances.length; i++) {
            Element ins = (Element)answer.importNode(instances[i], false);
            response.appendChild(ins);
            NodeList procs = instances[i].getElementsByTagName("process");
            for (int j = 0; j < procs.getLength(); j++) {
                if (matches((Element)procs.item(j), component, processType))
                    ins.appendChild(answer.importNode(procs.item(j), true));
            }
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer),
                                                                    new StreamResult(out));
        return out.toString();
    }

    private String start(Element[] instances, String component) {
        for (int i = 0; i < instances.length; i++) {
            NodeList procs = instances[i].getElementsByTagName("process");
            for (int j = 0; j < procs.getLength(); j++) {
                if (matches((Element)procs.item(j), component, null))
                    ((Element)procs.item(j)).setAttribute("status", "Alive");
            }
        }
        return "<response/>";
    }

    private static boolean matches(Element proc, String component, String processType) {
        return (component == null || component.equals(proc.getAttribute("ias-component"))) &&
               (processType == null || processType.equals(proc.getAttribute("process-type")));
    }

    private static Map params(String query) throws IOException {
        Map params = new HashMap();
        if (query == null)
            return params;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                params.put(pairs[i].substring(0, eq),
                           URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}
