/*
 * Reads an XML configuration file with a validating SAX parser and applies it to a daemon. The
 * root "rendezvous" element makes the tool connect, taking the root's url attribute when no base
 * URL is set yet, and builds handlers for the reported daemon type. Each later element listed in
 * the properties mapping selects a handler slot. Start and end events, plus trimmed text, go to
 * that handler until the mapped element closes. At document end each created handler gets
 * handleEndDocument, and any failure prints a message and ends the process with status 1.
 */
package com.tibco.tibrv.config.tools;

import com.tibco.tibrv.config.ConfigurationException;
import com.tibco.tibrv.config.DaemonManager;
import com.tibco.tibrv.config.DaemonProxy;
import com.tibco.tibrv.config.FatalConfigurationException;
import com.tibco.tibrv.config.ParameterBase;
import com.tibco.tibrv.config.internal.Debuggable;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class ConfigurationLoader extends Debuggable {
	/**
	 * Built with the outer object, so the element-to-slot mapping is loaded as soon as a loader is
	 * constructed.
	 */
	private InternalHandler internalHandler=new InternalHandler(this);
	private TibrvConfigurationTool tibrvConfigurationTool;
	
	public ConfigurationLoader(TibrvConfigurationTool tibrvConfigurationTool) {
		this.tibrvConfigurationTool=tibrvConfigurationTool;
	}
	
	void load(String configurationFileName, boolean removeObsolete) {
		File configurationFile=new File(configurationFileName);
		if (!configurationFile.exists()||!configurationFile.canRead()||configurationFile.length()==0) {
			System.out.println("File '"+configurationFileName+"' cannot be loaded. You must provide an existing, non-empty and readable file.");
			System.exit(1);
		}
		
		// Must be set before parsing, because initHandlers passes it to every handler it creates
		// when the root element is read.
		internalHandler.removeObsolete=removeObsolete;
		
		try  
		{  
			SAXParserFactory factory=SAXParserFactory.newInstance();  
			// Validation uses the DTD that resolveEntity supplies; external general entities are
			// turned off.
			factory.setValidating(true);  
			factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
			SAXParser saxParser=factory.newSAXParser();  
			saxParser.parse(configurationFile,internalHandler);  
		}
		catch (SAXParseException spe) {  
			printErrorAndExit(spe,"Parse error at line "+spe.getLineNumber()+".\n");
		}  
		catch (Throwable e) {
			printErrorAndExit(e,"Parse error.\n");
		}
	}
	
	/**
	 * With a null exception only the message is printed; the process always exits with status 1.
	 */
	void printErrorAndExit(Throwable e, String message) {
		if (e!=null) {
			System.out.println(message+e.getMessage());
		}
		else {
			System.out.println(message);
		}
		System.exit(1);
	}
		
	private static class InternalHandler extends DefaultHandler {
		/**
		 * Slot indices into xmlConfigurationHandlers; the mapping's integer values are used
		 * directly as these indices.
		 */
		private static final int RVRD=0;
		private static final int SD=1;
		private static final int RVA=2;
		private static final int RVCACHE=3;
		private static final int SECURITY=4;
		
		private DaemonManager daemonManager;
		private DaemonProxy daemonProxy;
		private boolean removeObsolete;
		private Map handlersByElement;
		/**
		 * Holds five slots; those not filled for the daemon type stay null, and elements mapped to
		 * them are ignored.
		 */
		private XmlConfigurationHandler[] xmlConfigurationHandlers;
		private Locator locator;
		/**
		 * The active handler; it stays set across nested unmapped elements until the mapped
		 * element that chose it closes.
		 */
		private XmlConfigurationHandler requiredXmlConfigurationHandler;
		private StringBuffer contentBuffer;

		private final ConfigurationLoader configurationLoader;
		
		private InternalHandler(ConfigurationLoader configurationLoader) {
			super();
			this.configurationLoader=configurationLoader;			
			this.removeObsolete=false;
			this.locator=null;
			loadProperties();
		}
		
		/**
		 * Each property maps an element name to a slot number. Non-integer values are printed and
		 * skipped; any other failure, such as an unreadable file, prints "Corrupted package." and
		 * exits.
		 */
		private void loadProperties() {
			handlersByElement=new HashMap();			
			Properties properties=new Properties();
			try {
				properties.load(ParameterBase.getConfigurationLoaderPropertiesFile());
				String message=null;
				Integer intData=null;
				for (Enumeration enumeration=properties.propertyNames();enumeration.hasMoreElements();) {
					String element=(String)enumeration.nextElement();
					intData=null;
					try {
						intData=new Integer(properties.getProperty(element));
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}
					handlersByElement.put(element,intData);
					configurationLoader.debug("Loaded property '"+element+"' with value '"+intData+"'.");
				}
			}
			catch(Exception e) {
				configurationLoader.debug(e);
				configurationLoader.printErrorAndExit(null,"Corrupted package.");
			}
		}
		
		private void createProxy() {
			// Runs only at the root element, after the base URL may have been taken from its url
			// attribute.
			daemonManager=configurationLoader.tibrvConfigurationTool.connectToDaemon();
			daemonProxy=daemonManager.getDaemonProxy();
			initHandlers();
		}

		private void initHandlers() {
			try {
				xmlConfigurationHandlers=new XmlConfigurationHandler[5];
				// Type 1 fills RVRD, type 2 SD, type 3 both, type 4 RVA and type 5 RVCACHE, each
				// together with SECURITY. Any other value leaves every slot null, so all elements
				// are ignored.
				switch (daemonManager.getDaemonType()) {
				case 1:
					xmlConfigurationHandlers[RVRD]=new RvrdConfigurationHandler(daemonProxy,removeObsolete);
					xmlConfigurationHandlers[SECURITY]=new SecurityConfigurationHandler(daemonProxy,removeObsolete);
					break;
				case 2:
					xmlConfigurationHandlers[SD]=new SdConfigurationHandler(daemonProxy,removeObsolete);
					xmlConfigurationHandlers[SECURITY]=new SecurityConfigurationHandler(daemonProxy,removeObsolete);
					break;
				case 3:
					xmlConfigurationHandlers[RVRD]=new RvrdConfigurationHandler(daemonProxy,removeObsolete);
					xmlConfigurationHandlers[SD]=new SdConfigurationHandler(daemonProxy,removeObsolete);
					xmlConfigurationHandlers[SECURITY]=new SecurityConfigurationHandler(daemonProxy,removeObsolete);
					break;
				case 4:
					xmlConfigurationHandlers[RVA]=new RvaConfigurationHandler(daemonProxy,removeObsolete);
					xmlConfigurationHandlers[SECURITY]=new SecurityConfigurationHandler(daemonProxy,removeObsolete);
					break;
				case 5:
					xmlConfigurationHandlers[RVCACHE]=new RvcacheConfigurationHandler(daemonProxy,removeObsolete);
					xmlConfigurationHandlers[SECURITY]=new SecurityConfigurationHandler(daemonProxy,removeObsolete);
					break;
				default:
					for (int i=0;i<xmlConfigurationHandlers.length;i++) {
						xmlConfigurationHandlers[i]=null;	
					}
				}
			}
			catch (ConfigurationException e) {
				configurationLoader.printErrorAndExit(e,"Failed to determine daemon type: ");
			}
			catch (RuntimeException e) {
				configurationLoader.debug(e);
				throw e;
			}
		}

// org.xml.sax.helpers.DefaultHandler

		public void setDocumentLocator(Locator locator) {
			this.locator=locator;
		}
		
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			// Only this system id is served from the bundled rv.dtd; returning null for others
			// lets the parser resolve them itself.
			if ("http://www.rv.tibco.com/dtd/rv".equals(systemId)) {
				try {
					InputStream inputStream=ParameterBase.locatePropertiesFile("rv.dtd");
					if (inputStream==null) {
						throw new FatalConfigurationException("This software package is corrupted, files are missing or not valid.");
					}
					return new InputSource(inputStream);
				}
				catch(FatalConfigurationException e) {					
					configurationLoader.printErrorAndExit(e,"Failed to locate DTD: ");
				}
			}
			return null; // use default behavior
		}
		
		public void startDocument() throws SAXException {
			requiredXmlConfigurationHandler=null;
			contentBuffer=new StringBuffer();	
		}

		public void startElement(String namespaceUri, String localName, String qName, Attributes attributes) throws SAXException {
			if ("rendezvous".equals(qName)) { // this is the root node, create the proxy now, or the Manager will not be constructed
				// A URL given on the command line takes precedence over the root's url attribute.
				if (configurationLoader.tibrvConfigurationTool.getBaseUrl()==null) {
					String value=attributes.getValue("url");
					if (value!=null) {
						configurationLoader.tibrvConfigurationTool.setBaseUrl(value);
					}
				}
				createProxy();
				return;
			}
			// The buffer is cleared only at element starts. A closing parent therefore receives
			// any text gathered since the last start tag, including a child's text.
			contentBuffer.setLength(0);
			Integer intData=(Integer)handlersByElement.get(qName);
			// An unmapped element keeps the current handler. A mapped element whose slot is null
			// clears it, so that element and its children are skipped.
			if (intData!=null) {
				requiredXmlConfigurationHandler=xmlConfigurationHandlers[intData.intValue()];
			}
			if (requiredXmlConfigurationHandler!=null) {
				try {
					requiredXmlConfigurationHandler.handleStartElement(qName,attributes);
				}
				catch (ConfigurationException e) {
					configurationLoader.debug(e);
					// Wrapped with the locator so that load can report the line where the handler
					// rejected the content.
					throw new SAXParseException(e.getMessage(),locator);
				}
				catch (Exception e) {
					configurationLoader.debug(e);
					throw new SAXException(e);
				}
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (requiredXmlConfigurationHandler!=null) {
				// Text is gathered only while a handler is active.
				contentBuffer.append(ch,start,length);
			}
		}

		public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
			if (requiredXmlConfigurationHandler!=null) {
				try {
					requiredXmlConfigurationHandler.handleEndElement(qName,contentBuffer.toString().trim());
				}
				catch (ConfigurationException e) {
					configurationLoader.debug(e);
					throw new SAXParseException(e.getMessage(),locator,e);
				}
				catch (Exception e) {
					configurationLoader.debug(e);
					throw new SAXException(e);
				}
				// The handler is released only when a mapped element closes, not when nested
				// unmapped elements close.
				Integer intData=(Integer)handlersByElement.get(qName);
				if (intData!=null) {
					requiredXmlConfigurationHandler=null;
				}
			}
		}				
		
		public void endDocument() throws SAXException {
			try {
				for (int i=0;i<xmlConfigurationHandlers.length;i++) {
					if (xmlConfigurationHandlers[i]!=null) {
						xmlConfigurationHandlers[i].handleEndDocument();
					}
				}
			}
			catch (ConfigurationException e) {
				configurationLoader.debug(e);
				throw new SAXException(e);
			}
			catch (Exception e) {
				configurationLoader.debug(e);
				throw new SAXException(e);
			}
		}
		
		/**
		 * Validation errors are treated as fatal: the message is printed and the process exits at
		 * once.
		 */
		public void error(SAXParseException spe) throws SAXException {
			configurationLoader.printErrorAndExit(spe,"Parse error at line "+spe.getLineNumber()+".\n");
		}

		public void fatalError(SAXParseException spe) throws SAXException {
			configurationLoader.printErrorAndExit(spe,"Parse error at line "+spe.getLineNumber()+".\n");
		}		
	}
}
