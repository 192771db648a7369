/*
 * Extends ProfilerConfig so that saving also writes a companion XML settings file for the
 * profiling agent, and so the settings can be rendered as a java command that launches the target
 * program under that agent. saveAs runs the parent save first and writes the XML only when it
 * succeeds. toCommandLine names the same XML path in the agent argument, so the command assumes
 * that file has already been written. The javassist jar goes on the boot class path and is looked
 * up in the profiler jar's directory.
 */
package bralazo.profiler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgentConfig extends ProfilerConfig {

	public AgentConfig(){
		super();
		setProfilerPath("bralazo-agent.jar");
	}
	
	public AgentConfig(File configFile) throws IOException{
		super(configFile);
	}
	
	/**
	 * Returns false if either step fails. The XML path is derived from getConfigFile(), not from
	 * the configFile argument.
	 */
	public boolean saveAs(File configFile){
		boolean saved = super.saveAs(configFile);
		if (saved){
			return saveAsXML();
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns false when no config file is set. Otherwise the XML goes beside it: a.cfg in /home/u
	 * gives /home/u/a.cfg.xml.
	 */
	public boolean saveAsXML(){
		if (getConfigFile() == null){
			return false;
		}
		File xmlConfig = new File(getConfigFile().getAbsolutePath() + ".xml");
		return saveAsXML(xmlConfig);
	}
	
	/**
	 * Builds a DOM with one Output and one Permission section under the root and writes it to the
	 * given file. Every checked failure, from parser setup through writing, is turned into a false
	 * return rather than thrown.
	 */
	public boolean saveAsXML(File xmlConfigFile){
		try{
	        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = dbfactory.newDocumentBuilder();
	        Document xml = builder.newDocument();
	        Element rootNode = xml.createElement("DamidaSetting");
	        xml.appendChild(rootNode);
	        
	        Element outputNode = xml.createElement("Output");
	        Element outputStyleNode = xml.createElement("OutputStyle");
	        outputStyleNode.setAttribute("type", "txt");
	        outputStyleNode.setAttribute("serialize", "on");
	        outputNode.appendChild(outputStyleNode);
	        rootNode.appendChild(outputNode);
	        
	        Element permissionNode = xml.createElement("Permission");
	        Element permissionPatternNode = xml.createElement("PermissionPattern");
	        permissionPatternNode.setAttribute("log", "not");
	        permissionNode.appendChild(permissionPatternNode);
	        // Adds one Class entry per package filter, in array order, ahead of the wildcard
	        // entries. An empty filter array leaves only the four wildcard entries below.
	        for (int i = 0; i < getPackageFilters().length; ++i){
	        	Element packageNameNode = xml.createElement("Class");
	        	packageNameNode.setAttribute("name", getPackageFilters()[i]);
	        	permissionPatternNode.appendChild(packageNameNode);
	        }
	        // The four wildcard entries all use log "cancel" and name "*", one each for
	        // constructor calls, method calls, field reads and field writes.
	        Element constructors = xml.createElement("ConstructorCallee");
	        constructors.setAttribute("log", "cancel");
	        constructors.setAttribute("name", "*");
	        permissionPatternNode.appendChild(constructors);
	        Element methods = xml.createElement("MethodCallee");
	        methods.setAttribute("log", "cancel");
	        methods.setAttribute("name", "*");
	        permissionPatternNode.appendChild(methods);
	        Element fieldReads = xml.createElement("FieldReader");
	        fieldReads.setAttribute("log", "cancel");
	        fieldReads.setAttribute("name", "*");
	        permissionPatternNode.appendChild(fieldReads);
	        Element fieldWrites = xml.createElement("FieldWriter");
	        fieldWrites.setAttribute("log", "cancel");
	        fieldWrites.setAttribute("name", "*");
	        permissionPatternNode.appendChild(fieldWrites);
	        
	        rootNode.appendChild(permissionNode);
	        
	        TransformerFactory tfactory = TransformerFactory.newInstance();
	        // Together with INDENT set to "yes", this makes each nested element sit four spaces
	        // deeper than its parent.
	        tfactory.setAttribute("indent-number", 4);
	        Transformer transformer = tfactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");

			// The file is encoded with the platform default encoding. An unknown encoding name
			// ends in the false return below. Both are closed however the transform ends.
			try (FileOutputStream outfile = new FileOutputStream(xmlConfigFile);
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outfile,
				System.getProperty("file.encoding")))) {
				transformer.transform(new DOMSource(xml), new StreamResult(writer));
			}
			return true;
		}
		catch (UnsupportedEncodingException e){
			return false;
		}
		catch(FileNotFoundException e){
			return false;
		} 
		catch(IOException e){
			return false;
		}
		catch (ParserConfigurationException e) {
		    return false;
		}
		catch (TransformerConfigurationException e) {
		    return false;
		}
		catch (TransformerException e) {
		    return false;
		}
	}
	
	/**
	 * Returns an empty string when no config file is set, because the agent argument needs that
	 * file's path. Otherwise the parts are joined by single spaces: java command, optional
	 * classpath, JVM args, boot class path, agent, DEFAULT_VMARGS, main class, program args.
	 */
	public String toCommandLine(){
		if (getConfigFile() == null){
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(quote(getJavaCommand()));builder.append(" ");
		// The -classpath option is emitted only for a non-empty class path. Each entry is passed
		// through quote() separately and joined with File.pathSeparator, so {"a.jar","b.jar"} on
		// Unix gives quoted a.jar, then ":", then quoted b.jar.
		if (getClassPath().length > 0){
			builder.append("-classpath ");
			for (int i = 0; i < getClassPath().length; ++i){
				if (i > 0){
					builder.append(File.pathSeparator);
				}
				builder.append(quote(getClassPath()[i]));
			}
			builder.append(" ");
		}
		// JVM args and, later, program args are appended as given, without quote().
		builder.append(getJvmArgs());builder.append(" ");
		builder.append(quote("-Xbootclasspath/a:" + getBytecodeLibraryPath()));builder.append(" ");
		// This path must match the one saveAsXML() writes, the config path plus ".xml", so
		// /tmp/run.cfg becomes /tmp/run.cfg.xml. The agent argument is the XML path, the log
		// directory with a trailing separator, then "bralazo", joined by commas.
		builder.append(quote("-javaagent:" + getProfilerPath() + "="
				+ getConfigFile().getAbsolutePath() + ".xml" + ","
				+ getLogfileDirectory() + File.separator + ","
				+ "bralazo"));
		builder.append(" ");
		builder.append(DEFAULT_VMARGS);
		builder.append(" ");
		builder.append(getMainClass());builder.append(" ");
		builder.append(getProgramArgs());
		
		return builder.toString();
	}
	
	public String getBytecodeLibraryPath(){
		// javassist.jar is looked up beside the profiler jar. For the default bare name
		// "bralazo-agent.jar" the parent is null, so it resolves against the working directory.
		File javassistJar = new File(new File(getProfilerPath()).getParent(), "javassist.jar");
		// Only resolves the path, so the result is returned even when no javassist.jar exists
		// there.
		return javassistJar.getAbsolutePath();
	}
}
