/*
 * A wizard panel that shows a centred bold notice and, each time it becomes active, stores the
 * value boo under the programArg0 key of the shared property list.
 */
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ErrorPrecheck extends WizardPanel implements UpdatePropertyNames
{
    public String getName() { return "ErrorPrecheck"; }

    public ErrorPrecheck(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        setLayout(new BorderLayout());
        JLabel notice = new JLabel("PreChecking ...", SwingConstants.CENTER);
        LocaleTranslator.setFont(notice, new Font("BigFont", Font.BOLD, 14));
        add(notice);
    }

    public void setActive(boolean active) {
        if (active){
                	    // This runs only on activation, so deactivation leaves the property list
                	    // as it was, and this panel never calls showNextPanel itself.
                	    getPropertyList().setProperty("programArg0", "boo");
        }
    }
}
