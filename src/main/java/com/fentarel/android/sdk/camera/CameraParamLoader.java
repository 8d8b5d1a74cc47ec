/*
 * Parses an XML camera definition from a raw Android resource with SAX, once, in the constructor.
 * It keeps two results: a RecordInfo for the definition header and a map from parameter name to
 * ReportInfo. The private ConfigHandler receives the parse events in document order. A start tag
 * creates an object and copies its attributes; the matching end tag attaches it to the enclosing
 * object, so the nesting parameter > options > option > exclusions/parameterranges >
 * parameterrange > roption must hold. The public getters then read integer option values for fixed
 * parameter names out of the finished map.
 */
package com.fentarel.android.sdk.camera;

import android.content.Context;

import com.fentarel.android.sdk.info.Category;
import com.fentarel.android.sdk.info.GroupInfo;
import com.fentarel.android.sdk.info.RecordInfo;
import com.fentarel.android.sdk.info.ReportInfo;
import com.fentarel.android.sdk.info.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CameraParamLoader {

    /**
     * Filled by ConfigHandler and keyed by each parameter's name attribute; a later parameter with
     * the same name overwrites an earlier one. Stays null if the parse fails before startDocument.
     */
    private HashMap<String, ReportInfo> parameters;
    /**
     * Holds the version attribute of definition (through setCode) and the text of model and vendor
     * (through setName and setDescription).
     */
    private RecordInfo definition;

    public int[] getWhiteBalanceValues(){
        // Example: a CAM_WBMODE parameter whose options carry value="0" and value="5" yields {0,
        // 5}, in document order.
        return getParameterValues("CAM_WBMODE");
    }

    public int[] getPhotoFormatValues(){
        return getParameterValues("CAM_PHOTOFMT");
    }

    public int[] getColorModeValues(){
        return getParameterValues("CAM_COLORMODE");
    }

    public int[] getPhotoQualityValues(){
        return getParameterValues("CAM_PHOTOQUAL");
    }

    public int[] getFileFormatValues(){
        return getParameterValues("CAM_FILEFMT");
    }

    /**
     * resource is a raw resource id holding the XML; parsing runs synchronously on the calling
     * thread before the constructor returns.
     */
    public CameraParamLoader(Context context, int resource){
        try{
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler switches on local names, which a parser reports only with namespaces on
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            ConfigHandler myExampleHandler = new ConfigHandler();
            xr.setContentHandler(myExampleHandler);
            InputStream stream = context.getResources().openRawResource(resource);
            InputSource inputSource = new InputSource(stream);
            try {
                // The finally block closes the resource stream even when parse throws.
                xr.parse(inputSource);
            } finally {
                stream.close();
            }

        }catch (ParserConfigurationException e) {
            // Checked failures are only printed and the object is still built. parameters is then
            // null, or holds the parameters completed before the error.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    private int[] getParameterValues(String name){
        if(parameters==null){
            // Empty array, not null, when no document was started.
            return new int[0];
        }
        ReportInfo parameter = parameters.get(name);
        List<GroupInfo> options = parameter.getSections();
        int[] values=new int[options.size()];
        for (int i=0;i<options.size();i++){
            // Each option's label is its value attribute. It must be a decimal integer, or
            // Integer.valueOf throws NumberFormatException.
            values[i]=Integer.valueOf(options.get(i).getLabel());
        }
        return values;
    }

    private class ConfigHandler extends DefaultHandler {
        /**
         * Parse state lives in these fields between events. The current objects are replaced at
         * each matching start tag, and the lists are created fresh at their container's start tag.
         */
        private Tag currentROption;
        private ReportInfo currentParameter;
        private GroupInfo currentOption;
        private String currentName;
        private String text;
        private List<GroupInfo> options;
        private List<Category> parameterRanges;
        private Category currentRange;
        private List<String> updates;
        private List<Tag> rOptions;
        private List<String> exclusions;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Both results are replaced when a document starts, so they reflect only the most
            // recent parse.
            definition =new RecordInfo();
            parameters =new HashMap<>();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void startElement(String uri, String localName, String type, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, type, attributes);
            // Because the buffer is cleared here, an end tag sees only the text after the most
            // recent start tag. An element with children loses any text written before them.
            text = "";

            // Tags not listed are ignored. The listed ones only allocate objects or lists, which
            // the matching endElement case later attaches.
            switch(localName){
                case "definition":
                    definition.setCode(attributes.getValue("version"));
                    break;
                case "parameter":
                    currentParameter =new ReportInfo();
                    currentName=attributes.getValue("name");
                    applyParameterAttributes(currentParameter, attributes);
                    break;
                case "updates":
                    updates =new ArrayList<>();
                    break;
                case "options":
                    options =new ArrayList<>();
                    break;
                case "option":
                    currentOption =new GroupInfo();
                    applyOptionAttributes(currentOption,attributes);
                    break;
                case "exclusions":
                    exclusions=new ArrayList<>();
                    break;
                case "parameterranges":
                    parameterRanges =new ArrayList<>();
                    break;
                case "parameterrange":
                    currentRange=new Category();
                    applyRangeAttributes(currentRange,attributes);
                    // rOptions starts fresh for each parameterrange, so roption entries are
                    // grouped per range.
                    rOptions =new ArrayList<>();
                    break;
                case "roption":
                    currentROption =new Tag();
                    applyROptionAttributes(currentROption, attributes);
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String type) throws SAXException {
            super.endElement(uri, localName, type);
            switch(localName){
                case "model":
                    definition.setName(text);
                    break;
                case "vendor":
                    definition.setDescription(text);
                    break;
                case "description":
                    // The text goes to setPlatform of the current parameter, whereas model and
                    // vendor above feed the definition.
                    currentParameter.setPlatform(text);
                    break;
                case "update":
                    updates.add(text);
                    break;
                case "updates":
                    currentParameter.setKeywords(updates);
                    break;
                case "exclude":
                    exclusions.add(text);
                    break;
                case "exclusions":
                    // Both exclusions and parameterranges attach to currentOption, so they must
                    // sit inside an option element, after its start tag.
                    currentOption.addTags(exclusions);
                    break;
                case "option":
                    options.add(currentOption);
                    break;
                case "options":
                    // The whole option list is stored; getParameterValues later reads it in this
                    // order.
                    currentParameter.setSections(options);
                    break;
                case "roption":
                    rOptions.add(currentROption);
                    break;
                case "parameterrange":
                {
                    currentRange.setEntries(rOptions);
                    parameterRanges.add(currentRange);
                    break;
                }
                case "parameterranges":
                {
                    currentOption.addItems(parameterRanges);
                    break;
                }
                case "parameter":
                {
                    // A parameter enters the map only at its end tag, so one cut off by a parse
                    // error is not stored.
                    parameters.put(currentName,currentParameter);
                    break;
                }
            }
        }

        @Override
        public void characters(char[] chars, int i, int i1) throws SAXException {
            super.characters(chars, i, i1);
            // Each call appends to text, which is cleared at every start tag, so an end tag sees
            // all chunks the parser delivered since the last start tag.
            text=text+new String(chars,i,i1);
        }

        private void applyParameterAttributes(ReportInfo reportInfo, Attributes attributes){
            // Copies eight attributes onto the setters as named; an absent attribute gives null
            // from Attributes.getValue.
            reportInfo.setAuthor(attributes.getValue("name"));
            reportInfo.setVersion(attributes.getValue("type"));
            reportInfo.setSummary(attributes.getValue("default"));
            reportInfo.setCategory(attributes.getValue("control"));
            reportInfo.setRegion(attributes.getValue("min"));
            reportInfo.setLanguage(attributes.getValue("max"));
            reportInfo.setVendor(attributes.getValue("readonly"));
            reportInfo.setModel(attributes.getValue("writeonly"));
        }
        private void applyOptionAttributes(GroupInfo groupInfo, Attributes attributes){
            groupInfo.setTitle(attributes.getValue("name"));
            groupInfo.setLabel(attributes.getValue("value"));
        }
        private void applyRangeAttributes(Category category, Attributes attributes){
            category.setValue(attributes.getValue("condition"));
            category.setName(attributes.getValue("parameter"));
        }
        private void applyROptionAttributes(Tag tag, Attributes attributes){
            tag.setKey(attributes.getValue("name"));
            tag.setValue(attributes.getValue("value"));
        }
    }
}
