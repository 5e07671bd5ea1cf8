package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings form's number fields (copies, tile size, timeout) keep their limits. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void integerFieldClampsToItsLimitsAndSaysSo() {
        CT_Inteiro field = new CT_Inteiro(RuntimeEnvironment.getApplication());
        field.setMinimo(0);
        field.setMaximo(5);
        field.setValor(9);
        assertEquals(5, field.getValor());
        assertEquals("O valor máximo é 5!", ShadowToast.getTextOfLatestToast());
        field.setValor(-1);
        assertEquals(0, field.getValor());
        assertEquals("O valor mínimo é 0!", ShadowToast.getTextOfLatestToast());
    }
}
