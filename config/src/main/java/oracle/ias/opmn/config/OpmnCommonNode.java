/*
 * Loads opmn.xml under a home directory into a DOM held in m_xdoc, lets subclasses find elements
 * in it by their id attribute, copies subtrees into it, and writes it back to the same file. Every
 * lookup and write works on that one shared document. init must load it before writeOut or the id
 * checks. traverseToInstance and traverseToIasComponent call init themselves when no document is
 * loaded. cleanUp drops the document, so the next traversal reloads it from disk and any unsaved
 * edits are lost.
 */
package oracle.ias.opmn.config;

import oracle.ias.opmn.config.exception.OpmnCommonNodeException;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpmnCommonNode {


	/**
	 * Both paths use the platform separator, so a home of "/h" on Unix gives
	 * "/h/opmn/conf/opmn.xml" and "/h/opmn/conf/opmn.xsd".
	 */
	public OpmnCommonNode(String ohPath) {
		m_oh = ohPath;
		String sep = System.getProperty("file.separator");
		m_schemaFile = m_oh+sep
			+"opmn"+sep
			+"conf"+sep
			+"opmn"+".xsd";
		
		m_opmnFile = m_oh
						+sep
						+"opmn"
						+sep 
						+"conf"
						+sep
						+"opmn"
						+".xml";

	}
	
	public void init() throws OpmnCommonNodeException {
		try {
			m_xdoc = Util.getDoc(m_opmnFile);
			
			// This exception is thrown inside the try, so the catch below wraps it again and
			// callers see the "failed to load" message.
			if (m_xdoc == null) {
				throw new OpmnCommonNodeException("loaded xDoc is null");
			}
						
		}catch(Exception e) {
			e.printStackTrace();
			throw new OpmnCommonNodeException("failed to load the xDoc form opmn.xml",e);
		}
		
	}

	public void cleanUp() { 
		m_xdoc = null;
	}

	/**
	 * Overwrites the same opmn.xml path that init read from.
	 */
	protected void writeOut() throws OpmnCommonNodeException {

		try {

			Util.writeDoc(m_xdoc, m_opmnFile);
			
		}catch(Exception e) {
			e.printStackTrace();
			throw new OpmnCommonNodeException
				  ("failed to write the xDoc to opmn.xml",e);			
		}

	}
	
	/**
	 * Copies the subtree recursively, handling only Element and Comment nodes, so text and any
	 * other node types in the source are dropped. Each copied element takes destinationNode's
	 * namespace, not the source's. Any failure reaches the caller wrapped a second time as "FAIL".
	 */
	protected void appendSubTree (XMLDocument doc, 
			  
								  Element destinationNode,
								  Node sourceNode)
								  throws OpmnCommonNodeException {
		try {
				if (sourceNode instanceof Element) {
		
					String tag = sourceNode.getNodeName();
					
					Element eleDest = null;
					Node  nodeX = null;
					
					String ns = destinationNode.getNamespaceURI();
		
					try {
						eleDest = doc.createElementNS (ns, tag);
					}catch(Exception e){
						throw new OpmnCommonNodeException
								("failed create element",e);
					}
					
					NamedNodeMap  attrs = sourceNode.getAttributes();
					Node attr = null;
					for (int j = 0; j < attrs.getLength(); j++) {
						attr = attrs.item(j);
		
						// The new element already has its namespace from destinationNode, so a
						// copied xmlns attribute is left out.
						if (attr.getNodeName().equals("xmlns"))
							continue;
		
						try {
							eleDest.setAttribute(attr.getNodeName(),
												 attr.getNodeValue());
						}catch(Exception e){
							throw new OpmnCommonNodeException
									("failed set sttribute",e);
						}
					}
		
					nodeX = null;
					try {
						nodeX = destinationNode.appendChild(eleDest);
					}catch(Exception e){
						throw new OpmnCommonNodeException
								("failed append child",e);
					}
		
					
					// Children are copied into the newly appended element, in source order, one
					// level deeper on each call.
					NodeList nodelist = sourceNode.getChildNodes();
		
					if (nodelist != null) {
						int size = nodelist.getLength();
		
						for (int k = 0; k < size; k++) {
							Node n = nodelist.item(k);
							appendSubTree (doc, (Element)nodeX, n);
						}
					}
		
		
				} else if (sourceNode instanceof Comment) {
					Comment com 
						= doc.createComment (((Comment)sourceNode).getData());
					
					try {
						destinationNode.appendChild(com);
					}catch(Exception e){
						throw new OpmnCommonNodeException
								("failed append a Comment",e);
					}
					
				}
		}catch(Exception e) {
				throw new OpmnCommonNodeException("FAIL",e);
		}
	}
		
	
	/**
	*
	*detect the <ObjectName> already exist in the homenode
	*
	*/
	protected boolean hasChild(Element homeNode, String childName, String id)
								   throws OpmnCommonNodeException  {
	   
	   boolean exist = false;
	   
	   try {
	   

			// getElementsByTagName searches all descendants, not just direct children. An element
			// without an id yields the empty string, so an empty id matches such elements.
			NodeList objects = homeNode.getElementsByTagName(childName);
			int size = objects.getLength();

			
			if (size != 0) {

				
				for (int i = 0; i < size; i++) {
					Element eleX = (Element)objects.item(i);
					String idX = eleX.getAttribute("id");
					
					if (idX.equals(id))
						return (exist = true);
				}
	
			} else {  //nothing under it
				exist = false;
			}
			   
	   }catch(Exception e){
		   throw new OpmnCommonNodeException
							 ("do not know whether "+ childName+" exist\n",e);
	   }
	   
	   return exist;
   
	}
	
	/**
	*
	*detect the Node already exist in the DOM
	*/
	protected boolean isExisting(Element homeNode, Element childNode)
								   throws OpmnCommonNodeException  {
	   
	   boolean exist = false;
	   String child = childNode.getTagName();
	   
	   try {
	   

			NodeList objects = homeNode.getElementsByTagName(child);
			int size = objects.getLength();

			
			if (size != 0) {

				// Works like hasChild, with the tag name and id both taken from childNode.
				String idA = childNode.getAttribute("id");
				
				for (int i = 0; i < size; i++) {
					Element eleX = (Element)objects.item(i);
					String idX = eleX.getAttribute("id");
					
					if (idX.equals(idA))
						return (exist = true);
				}
	
			} else {  //nothing under it
				exist = false;
			}
			   
	   }catch(Exception e){
		   throw new OpmnCommonNodeException
							 ("do not know whether "+ child+" exist\n",e);
	   }
	   
	   return exist;
   
	}
	
	/**
	 * Only the first process-manager element is searched, and its absence ends up as a wrapped
	 * exception. If no ias-instance has the given id, the first one is returned. For example, with
	 * ids "a" and "b" and insId "c", the result is "a".
	 */
	protected Element traverseToInstance(String insId)
						 throws OpmnCommonNodeException{

		Element node = null;


		int i = 0;

		try {

			if (m_xdoc == null) {
				this.init();
			}

			Element root = m_xdoc.getDocumentElement();

			NodeList nllM = root.getElementsByTagName ("process-manager");
			Element eleM = (Element)nllM.item(0);


			NodeList nlInstances = eleM.getElementsByTagName ("ias-instance");

			int sizeI = nlInstances.getLength();

			if (sizeI == 0) {
				throw new OpmnCommonNodeException("bad opmn.xml");
			} else {
				for (i = 0; i < sizeI; i++) {
					Element elein = (Element)nlInstances.item(i);
					String id = elein.getAttribute("id");

					if (id.equals(insId) ) {
						node = elein;
						break;
					}
				}

				if (node == null) {  //go with the first
					node = (Element)nlInstances.item(0);
				}
			}


			return node;
			  
		}catch(Exception e){
			throw new OpmnCommonNodeException ("failed to find the ias-component",e);
		}

	}
	
	/**
	 * The component is searched inside the instance from traverseToInstance, including that
	 * method's fallback to the first instance. Unlike the instance lookup, an unmatched component
	 * name throws instead of falling back.
	 */
	protected Element traverseToIasComponent(String insId, String name)
							 throws OpmnCommonNodeException{

		Element node = null;

		int j = 0;

		try {
			
			Element ins = traverseToInstance(insId);

			NodeList nlIasComponents = ins.getElementsByTagName ("ias-component");

			int sizeC = nlIasComponents.getLength();

			if (sizeC == 0) {
				throw new OpmnCommonNodeException("bad opmn.xml, no ias-component");
			} 
			
			
			for (j = 0; j < sizeC; j++) {
				Element eleC = (Element)nlIasComponents.item(j);
				String id = eleC.getAttribute("id");
				if (id.equals(name)) {
					node = eleC;
					return node;
				}
			}

			if (node == null) {
					throw new OpmnCommonNodeException
							("no ias-component: "+name);
			}

			
		  return node;
			  
		}catch(Exception e){
			throw new OpmnCommonNodeException 
					("failed to find the ias-component",e);
		}

	}



	protected String               m_oh = null;
	protected String               m_schemaFile = null;
	protected String               m_opmnFile = null;

	/**
	 * Holds the parsed document shared by every method here; it is null before init and after
	 * cleanUp.
	 */
	protected XMLDocument		   m_xdoc = null;



}
