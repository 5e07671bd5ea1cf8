/*
 * Pins down Funcoes helpers with fixed inputs: tax-number checking by country, number text for the
 * service and for display, zero padding, calendar-day differences and word wrapping.
 */
package pt.elsif.verbapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Rules of Funcoes that documents, the web service and the import check rest on. */
@RunWith(RobolectricTestRunner.class)
public class FuncoesTest {

    @Test
    public void portugueseTaxNumberIsCheckedByItsControlDigit() {
        // An empty string means valid, and any message means refused.
        assertEquals("", Funcoes.ValidaContribuinte("PT", "999999990"));
        assertTrue(Funcoes.ValidaContribuinte("PT", "999999991").length() > 0);
        assertTrue(Funcoes.ValidaContribuinte("", "12345").length() > 0);
        // another country's number is not checked
        assertEquals("", Funcoes.ValidaContribuinte("ES", "B12345678"));
    }

    @Test
    public void quantitiesForTheServiceUseDotAndNoGroupingWhileDisplayUsesFixedDecimals() {
        // Service text uses a dot, no grouping and no trailing zeros, with at most the given
        // decimals: 1/3 with 4 gives 0.3333.
        assertEquals("1234.5", Funcoes.string_FDNumHash(1234.5, 4));
        assertEquals("3", Funcoes.string_FDNumHash(3, 4));
        assertEquals("0.3333", Funcoes.string_FDNumHash(1d / 3, 4));
        // Display text uses locale grouping and fixed decimals, so the expected value comes from
        // String.format and not from a literal.
        assertEquals(String.format("%,.2f", 1234.5), Funcoes.string_FDNum(1234.5, 2));
        assertEquals("0000000042", Funcoes.string_Zerar("42", 10));
    }

    @Test
    public void importAgeCountsCalendarDaysAndAnEmptyDateGivesZero() {
        assertEquals(0, Funcoes.int_DateDiff("d", "", "2024-03-02 08:00:00"));
        // Calendar days, not 24-hour spans: from 29 Feb 23:00 to 2 Mar 08:00 is 33 hours but 2
        // days.
        assertEquals(2, Funcoes.int_DateDiff("d", "2024-02-29 23:00:00", "2024-03-02 08:00:00"));
        assertNull(Funcoes.gregoriancalendar_getDateFromDateTime("ontem", "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void wrapsLongNotesOnWordsWithinThePrintWidth() {
        // Words are packed while they fit in 7 characters. A longer word is cut at the width, so
        // abcdefghij becomes abcdefg and hij.
        assertEquals(Arrays.asList("sem sal", "bem", "passado", "abcdefg", "hij"),
                Funcoes.CortaPalavras("sem sal bem passado abcdefghij", 7, " "));
    }
}
