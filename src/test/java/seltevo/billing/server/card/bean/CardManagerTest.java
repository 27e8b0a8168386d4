/*
 * Finds a card by code for module 91, checks that another module cannot see it, then binds it to
 * contract 9001 and marks it activated. A fresh lookup shows the new status and contract. All
 * cards of module 91 are deleted in finally.
 */
package seltevo.billing.server.card.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.SetupTest;
import seltevo.billing.server.radius.RadiusSetup;

public class CardManagerTest {

    @Test
    void findByCodeThenActivateOnContract() throws Exception {
        RadiusSetup setup = new RadiusSetup("radius");
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement()) {
            SetupTest.createSchema(con);
            try {
                st.executeUpdate("INSERT INTO card (mid, code, pin, type, status) VALUES (91, '900000001', '1234', 1, 1)");
                CardManager cm = new CardManager(setup, 91);
                Card card = cm.findCard("900000001");
                assertEquals("1234", card.getCardPinCode());
                assertEquals(1, card.getStatus());
                assertNull(cm.findCard("900000002"));
                assertNull(new CardManager(setup, 92).findCard("900000001"));

                // The card is bound first, then activated with status 2. The reload below reads
                // both from the database, not from the object.
                cm.addCardToContract(new GregorianCalendar(), card, 9001);
                cm.activated(card, 2);
                card = cm.findCard("900000001");
                assertEquals(2, card.getStatus());
                assertEquals(9001, card.getContractID());
            } finally {
                st.executeUpdate("DELETE FROM card WHERE mid=91");
            }
        }
    }
}
