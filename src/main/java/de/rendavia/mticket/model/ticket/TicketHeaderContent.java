/*
 * Base for one piece of ticket header content, identified by the string that getType returns. The
 * TYPE_ constants name the kinds of content and the PARAM_ constants name the keys of their
 * settings. Subclasses supply getType and may override ipsiHeaderHack to rework the template's
 * header.
 */
package de.rendavia.mticket.model.ticket;

/**
 * <p>
 * The ticket header content contains all data for displaying text with different informations.
 */
public abstract class TicketHeaderContent {

    public final static String TYPE_TEXT = "text";
    public final static String TYPE_COLOR = "color";
    public final static String TYPE_IPSI_COLOR = "ipsi_color";
    public final static String TYPE_GRADIENT = "gradient_color";

    public final static String TYPE_IMAGE = "image";
    public final static String TYPE_INHERIT = "inherit";
    public final static String TYPE_COUNTUP = "countup_security_method";
    public final static String TYPE_COUNTDOWN = "countdown_security_method";
    public final static String TYPE_ANIMATED_IMAGE = "animated_image";
    public final static String TYPE_ANALOG_CLOCK = "analog_clock";

    public final static String TYPE = "type";

    public final static String PARAM_TEXT = "text";
    public final static String PARAM_SIZE = "size";
    public final static String PARAM_COLOR = "color";
    public final static String PARAM_COLORS = "colors";
    public final static String PARAM_ITALIC = "italic";
    public final static String PARAM_BOLD = "bold";
    public final static String PARAM_ALIGN = "alignment";
    public final static String PARAM_KEY = "key";
    public final static String PARAM_MODE = "mode";
    public final static String PARAM_DIRECTION = "direction";
    public final static String PARAM_SPEED = "speed";
    public final static String PARAM_SCHEMATA = "schemata";
    public final static String PARAM_SWITCHED = "switched";

    public abstract String getType();

    /**
     * Does nothing here, so content kinds without an override leave the template untouched;
     * TicketHeaderContentCountUp overrides it to place itself into the header's warn and valid
     * compilations.
     */
    public void ipsiHeaderHack(TicketTemplateContent ttContent) {}

    @Override
    public String toString() {
        // Only the type is printed; subclasses such as TicketHeaderContentImageAnimated append
        // their own details to this text.
        return "type: " + this.getType();
    }
}
