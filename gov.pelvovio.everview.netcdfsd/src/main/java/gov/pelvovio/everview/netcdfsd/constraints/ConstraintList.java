/*
 * Holds an ordered list of filter rules of one kind and asks the subclass to validate each rule
 * before adding it. It saves the list to an XML file whose root element carries the list's
 * top-level name, and reads rule elements back from such a file. The outcome of the last add,
 * remove, save or subclass load is kept in one validation result field, which callers read
 * afterwards because addRule reports a rejection only there. A subclass supplies validateRule and
 * loadSavedRules, which can build rules from the elements that loadSavedRuleElements returns.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.common.xml.XMLIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class ConstraintList<RuleType extends ConstraintRule> implements SubsetConstraint {

	private static final Logger log = Logger.getLogger(ConstraintList.class);

	protected List<RuleType> m_RuleList = new ArrayList<RuleType>();
	protected String m_topLevelName;
	/**
	 * Null until the first add, remove, save or load; a save that fails to set up its parser
	 * leaves the earlier value in place.
	 */
	protected ConstraintRule.ValidationResult m_validationResult;

	public ConstraintList(final String topLevelName) {
		m_topLevelName = topLevelName;
	}

	public void addRule(final RuleType rule) {
		// The result is stored even on rejection, so callers must check getValidationResult to
		// learn whether the rule was added.
		m_validationResult = validateRule(rule);
		if(m_validationResult == ConstraintRule.ValidationResult.SUCCESS_ADDING_FILTER) {
			m_RuleList.add(rule);
		}
	}
	
	/**
	 * True when the file contains the top-level element, so a file can be matched to this list
	 * kind before loading.
	 */
	public Boolean checkType(final String filePath) throws Exception {
		return XMLIO.containsNodes(filePath, m_topLevelName);
	}

	public List<RuleType> getRuleList() {
		return m_RuleList;
	}

	public ConstraintRule.ValidationResult getValidationResult() {
		return m_validationResult;
	}

	@Override
	public boolean isValid() {
		// Valid means at least one rule is held; an empty list is not valid.
		if(m_RuleList != null && m_RuleList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public List<Element> loadSavedRuleElements(final String filePath, final String ruleNodeName) throws Exception {
		Preconditions.checkArgument(!Objects.equal(filePath,  null), "File Path for loading saved rule elements is null. ");
		Preconditions.checkArgument(!Objects.equal(ruleNodeName,  null), "Rule Node Name is null");
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			// saved rule files never carry a DOCTYPE; refusing it blocks external entities
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.error("Unable to create new XML document.", e);
			throw new Exception("Unable to create new XML document.", e);
		}

		File xmlFile = new File(filePath);
		Document document;
		try { //load file into document to hold info
			document = documentBuilder.parse(xmlFile);
		} catch (SAXException e) {
			throw new Exception("An error occurred while parsing the xml file.", e);
		} catch (IOException e) {
			throw new Exception("An IO error occurred while opening the xml file.", e);
		}
		NodeList topLevelElements = document.getElementsByTagName(m_topLevelName);
		// Exactly one element with the list's top-level name is required; zero or several abort
		// the load.
		if(topLevelElements == null || topLevelElements.getLength() != 1) {
			throw new Exception("Invalid xml file: Number of top level elements should be 1.");
		}

		// Rule elements are gathered from anywhere in the document by tag name, in document order;
		// if none match, the result is an empty list, not an error.
		NodeList ruleElements = document.getElementsByTagName(ruleNodeName);
		if(ruleElements == null) {
			throw new Exception("An error occurred. No rules found in the xml file.");
		}
		List<Element> rulesToReturn = new ArrayList<Element>();
		for(int i = 0; i < ruleElements.getLength(); i++) {
			rulesToReturn.add((Element) ruleElements.item(i));
		}
		return rulesToReturn;		
	}

	public abstract void loadSavedRules(final String filePath) throws Exception;

	/**
	 * Clears the rules without changing the validation result.
	 */
	public void removeAll() {
		m_RuleList.clear();
	} 

	public void removeRule(final Integer index) {
		// Finds the rule by position, then removes the first element equal to it; an index outside
		// the list makes get throw IndexOutOfBoundsException.
		m_RuleList.remove(m_RuleList.get(index.intValue()));
		m_validationResult = ConstraintRule.ValidationResult.SUCCESS_REMOVING_FILTER;
	}
	
	public void save(final String filePath) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.error("Unable to create new XML document.", e);
			// A parser setup failure is logged, and the method returns without writing anything or
			// changing the validation result.
			return;
		}
		Document document = documentBuilder.newDocument();
		Element rootElement = document.createElement(m_topLevelName);
		document.appendChild(rootElement);
		// Rules are written in list order, and each rule builds its own element inside this
		// document.
		for(final RuleType rule : m_RuleList) {
			Element em = rule.toXmlElement(document);
			rootElement.appendChild(em);
		}
		// The returned flag is true on success, so a false value becomes an exception before the
		// result is marked as saved.
		boolean error = XMLIO.saveXMLDocument(filePath, document);
		if(!error) {
			throw new Exception("An error occurred while saving the xml file!");
		}
		m_validationResult = ConstraintRule.ValidationResult.SUCCESS_SAVE_XML;
	}
	
	public abstract ConstraintRule.ValidationResult validateRule(final RuleType rule);
	
}
