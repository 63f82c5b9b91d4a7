/*
 * Calls MainActivity's parseIDAparelhoXML and parseRespostaXML directly on hand-written XML to
 * check how missing or non-numeric attributes, an unexpected root element and text that isn't XML
 * come out. The activity is built without setup, so no lifecycle method or server call runs.
 */
package com.zaldavia.motoristaAceCopilot.repository.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldavia.motoristaAceCopilot.MainActivity;
import com.zaldavia.motoristaAceCopilot.model.IDAparelho;
import com.zaldavia.motoristaAceCopilot.model.Resposta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The handlers as MainActivity's parsers run them. */
@RunWith(RobolectricTestRunner.class)
public class XMLHandlerTest {

    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).get();

    @Test
    public void aparelhoSemAtributosViraZeroEVazio() {
        // The non-numeric niv and the absent ide become 0, and the absent msg and srvl become
        // empty strings.
        IDAparelho apa = app.parseIDAparelhoXML("<r><apa ids=\"3\" mat=\"1001\" niv=\"x\"/></r>");
        assertEquals(3, apa.getIdSubsNextel());
        assertEquals("1001", apa.getMatricula());
        assertEquals(0, apa.getNivel());
        assertEquals(0, apa.getIdEmpresa());
        assertEquals("", apa.getMsgSrv());
        assertEquals("", apa.getSrvLinux());
        // A status reply, or an error string that isn't XML, yields null instead of a device.
        assertNull(app.parseIDAparelhoXML("<status id=\"0\"/>"));
        assertNull(app.parseIDAparelhoXML("java.net.ConnectException"));
    }

    @Test
    public void respostaLeStatusERetorno() {
        Resposta resp = app.parseRespostaXML("<status id=\"2\" desc=\"Recusado\" val=\"5\" idret=\"501\" nmret=\"Ana\"/>");
        assertEquals(2, resp.getStatus());
        assertEquals("Recusado", resp.getMensagem());
        assertEquals("Ana", resp.getNmRetorno());
        assertEquals("", app.parseRespostaXML("<status id=\"0\" desc=\"\"/>").getNmRetorno());

        // A reply with no status element gives status 9 with "Erro Interno", while a status
        // element without an id gives null.
        resp = app.parseRespostaXML("<apa/>");
        assertEquals(9, resp.getStatus());
        assertEquals("Erro Interno", resp.getMensagem());
        assertNull(app.parseRespostaXML("<status desc=\"sem id\"/>"));
    }
}
