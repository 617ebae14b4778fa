package gov.pelvovio.jem.internal.xml;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class of the XML forms of objects. An instance holds the data of one object in the form it
 * is written in. It is filled either from the object (of(Document, item), which also returns the
 * object's element) or from an element read from a file (of(Element), which returns the instance),
 * and element(Document) writes the held data as a new element named getRootName(). Properties
 * carry optional hints for the conversion; the overloads without them pass empty properties.
 *
 * @param <T> the type of the object converted
 * @param <X> the concrete XML class, returned by the reading methods
 */
public abstract class XMLData<T, X extends XMLData<T, X>> extends AbstractModel {

    protected XMLData() {
        super();
    }

    /**
     * The element name of the object's root element.
     */
    public abstract String getRootName();

    /**
     * Writes the held data as a new element of the document; the element is not attached.
     */
    public abstract Element element(Document p_Document);

    /**
     * Takes the data of the object and returns it as a new element of the document.
     */
    public abstract Element of(Document p_Document, T p_Item, Properties p_Properties);

    /**
     * Takes the data from an element read from a file.
     *
     * @return this instance
     */
    public abstract X of(Element p_Element, Properties p_Properties);

    public Element of(Document p_Document, T p_Item) {
        return of(p_Document, p_Item, new Properties());
    }

    public X of(Element p_Element) {
        return of(p_Element, new Properties());
    }

    /**
     * Takes the data of the object without keeping the element.
     *
     * @return this instance
     */
    public X init(T p_Item) {
        Document document = XMLUtil.newDocument();
        checkState(document != null, "Unable to create an XML document.");
        of(document, p_Item);
        return self();
    }

    /**
     * Checks that the class names its root element; subclasses add checks of the held data.
     */
    @Override
    public void validateModel() throws Exception {
        String rootName = getRootName();
        checkState(rootName != null && !rootName.trim().isEmpty(), "%s has no root element name.",
                getClass().getSimpleName());
    }

    /**
     * A new, unattached element named getRootName().
     */
    protected Element createRoot(Document p_Document) {
        checkArgument(p_Document != null, "Document cannot be null.");
        return p_Document.createElement(getRootName());
    }

    /**
     * Checks the arguments of of(Document, item, ...).
     *
     * @throws IllegalArgumentException when either is null
     */
    protected void checkArgumentOf(Document p_Document, T p_Item) {
        checkArgument(p_Document != null, "Document cannot be null.");
        checkArgument(p_Item != null, "Item cannot be null.");
    }

    /**
     * Checks the argument of of(Element, ...). The element's name is not checked, as a class may
     * read older forms under other names.
     *
     * @throws IllegalArgumentException when it is null
     */
    protected void checkArgumentOf(Element p_Element) {
        checkArgument(p_Element != null, "Element cannot be null.");
    }

    @SuppressWarnings("unchecked")
    private X self() {
        return (X) this;
    }
}
