import com.galsavel.catalog.client.CatalogService;
import com.galsavel.catalog.client.CatalogServiceImpl;
import com.galsavel.catalog.client.dto.CatalogResponse;
import com.galsavel.catalog.client.dto.JdomCatalogRequest;
import com.galsavel.catalog.client.dto.JdomCatalogResponse;
import com.galsavel.catalog.client.dto.ServiceException;
import com.galsavel.catalog.utils.CatalogConstants;
import com.galsavel.catalog.utils.CatalogIdGenerator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Inserts registry objects and an attachment, reads them back and gets one request refused, against
 * the catalogue named in server.properties (the stand-in in stubs/ by default).
 */
public class CatalogExample implements CatalogConstants {

    /**
     * The prefixes given here are the ones the written XML carries, as in csw:Transaction or
     * rim:RegistryObject.
     */
    private static final Namespace CSW = Namespace.getNamespace("csw", CSW_NS_URI);
    private static final Namespace RIM = Namespace.getNamespace("rim", RIM_3_0_NS_URI);

    public static void main(String[] args) throws Exception {
        CatalogService service = new CatalogServiceImpl();
        System.out.println("Query URL: " + service.getQueryUrl());
        System.out.println("Transaction URL: " + service.getTransactionUrl());

        String first = CatalogIdGenerator.generate();
        String second = CatalogIdGenerator.generate();
        String third = CatalogIdGenerator.generate();
        String attachmentName = CatalogIdGenerator.generate();
        print("Insert two objects", service.execute(insert(registryObject(first, "Rivers"),
                                                           registryObject(second, "Roads"))));
        print("Insert one object with an attachment",
              service.executeMultipart(insert(registryObject(third, "Survey")), attachmentName,
                                       "<survey><title>North field, 2026</title></survey>"));

        Element byId = new Element("GetRecordById", CSW).setAttribute("service", "CSW").setAttribute("version", "2.0.2");
        // The second id is left out on purpose, so the reply should hold only the first object,
        // the third object and the attachment.
        for (String id : new String[] { first, third, attachmentName }) {
            byId.addContent(new Element("Id", CSW).setText(id));
        }
        print("GetRecordById", service.execute(request(byId)));
        print("GetRecords", service.execute(request(new Element("GetRecords", CSW).setAttribute("service", "CSW"))));
        print("A request the server refuses",
              service.execute(request(new Element("GetCapabilities", CSW).setAttribute("service", "CSW"))));
    }

    /**
     * Builds rim:RegistryObject with the given id, holding rim:Name, which holds one
     * rim:LocalizedString whose value attribute is the name.
     */
    private static Element registryObject(String id, String name) {
        Element localized = new Element("LocalizedString", RIM).setAttribute("value", name);
        return new Element("RegistryObject", RIM).setAttribute("id", id)
            .addContent(new Element("Name", RIM).addContent(localized));
    }

    private static JdomCatalogRequest insert(Element... objects) {
        Element insert = new Element("Insert", CSW);
        for (Element object : objects) {
            insert.addContent(object);
        }
        return request(new Element("Transaction", CSW).setAttribute("service", "CSW")
                       .setAttribute("version", "2.0.2").addContent(insert));
    }

    private static JdomCatalogRequest request(Element root) {
        JdomCatalogRequest request = new JdomCatalogRequest();
        request.setDocument(new Document(root));
        return request;
    }

    /**
     * The cast assumes the service hands back JdomCatalogResponse. The reply document is printed
     * even after a refusal, so the exception report appears below its code and texts.
     */
    private static void print(String title, CatalogResponse response) {
        System.out.println("== " + title);
        if (response.isException()) {
            ServiceException refusal = response.getServiceException();
            System.out.println("Refused: " + refusal.getExceptionCode() + " " + refusal.getMessages());
        }
        Document reply = ((JdomCatalogResponse) response).getDocument();
        System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(reply));
    }
}
