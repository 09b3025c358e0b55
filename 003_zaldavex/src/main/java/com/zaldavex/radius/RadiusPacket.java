package com.zaldavex.radius;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** A RADIUS packet: its code (1 Access-Request, 2 Access-Accept, 3 Access-Reject, 11 Access-Challenge) and attributes. */
public class RadiusPacket {

    private final int packetType;
    private final ArrayList attributes = new ArrayList();

    public RadiusPacket(final int p_type) {

        this.packetType = p_type;
    }

    public int getPacketType() {

        return packetType;
    }

    /** Sets the attribute, replacing one of the same type. */
    public void setAttribute(final RadiusAttribute p_attribute) {

        removeAttribute(p_attribute.getType());
        attributes.add(p_attribute);
    }

    void addAttribute(final RadiusAttribute p_attribute) {

        attributes.add(p_attribute);
    }

    void removeAttribute(final int p_type) {

        for (Iterator it = attributes.iterator(); it.hasNext();) {
            if (((RadiusAttribute) it.next()).getType() == p_type) {
                it.remove();
            }
        }
    }

    /** The first attribute of this type, or null. */
    public RadiusAttribute getAttribute(final int p_type) {

        for (Iterator it = attributes.iterator(); it.hasNext();) {
            RadiusAttribute attribute = (RadiusAttribute) it.next();
            if (attribute.getType() == p_type) {
                return attribute;
            }
        }
        return null;
    }

    public Collection getAttributes() {

        return new ArrayList(attributes);
    }

} // End class RadiusPacket
