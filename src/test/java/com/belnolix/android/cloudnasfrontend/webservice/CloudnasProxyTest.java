package com.belnolix.android.cloudnasfrontend.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.ws.api.OvhWsException;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.PublicationTtlEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;

import org.junit.Test;

public class CloudnasProxyTest extends CloudTestBase {

    @Test
    public void aFileIsPublishedListedAndUnpublished() throws Exception {
        signIn(PASSWORD);
        server.putObject(EMAIL, "default", "docs/note.txt", "text/plain", new byte[] {1});
        CloudnasProxy proxy = injector.getInstance(CloudnasProxy.class);

        Link link = proxy.creationPublication("note", PublicationTtlEnum._5, PublicationTypeEnum.FILE, "default", "/docs/note.txt");

        assertNotNull(link.getIndirectUrl());
        assertEquals("/docs/note.txt", proxy.getLinks().get(0).getUri());
        proxy.deletePublication("/docs/note.txt");
        assertTrue(proxy.getLinks().isEmpty());
    }

    @Test
    public void greetingLostPasswordAndTelemetryReachTheServer() throws Exception {
        ApplicationsCommonProxy common = injector.getInstance(ApplicationsCommonProxy.class);

        assertTrue(common.getGreetings(EMAIL, "solveLia", "1.0").isCanContinue());
        common.startPasswordRecover(EMAIL);
        try {
            common.startPasswordRecover("nobody@example.com");
            fail();
        } catch (OvhWsException e) {
            assertEquals(OvhWsException.Type.ObjectNotFound, e.getType());
        }
        common.report("Android15", "app", "1.0", "uuid", EMAIL, "", "", "ref", "BUG", "report", "comment");
        assertEquals("ref", server.telemetry("/r").get(0).get("reference"));
    }
}
