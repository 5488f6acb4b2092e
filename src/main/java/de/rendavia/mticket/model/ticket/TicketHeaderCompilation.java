/*
 * A mutable holder for the five header slots of one state. Equality and hashing compare slots by
 * their own equals, so two distinct compilations with equal content in every slot are equal, and a
 * null slot matches only null. Nothing here resolves an inheritance slot against the global
 * compilation; that has to happen where compilations are combined.
 */
package de.rendavia.mticket.model.ticket;

import java.util.Objects;

/**
 * <p>
 * The contents of the five header areas for one ticket state. A slot may be null (nothing shown)
 * or a TicketHeaderContentInheritance (take the slot of the global compilation).
 */
public class TicketHeaderCompilation {

    /**
     * Each slot may hold any TicketHeaderContent subtype, which reports its own type, for example
     * TYPE_COLOR for TicketHeaderContentColor.
     */
    private TicketHeaderContent background;
    private TicketHeaderContent left;
    private TicketHeaderContent top;
    private TicketHeaderContent bottom;
    private TicketHeaderContent right;

    public TicketHeaderContent getBackground() {
        return this.background;
    }

    public void setBackground(TicketHeaderContent content) {
        this.background = content;
    }

    public TicketHeaderContent getLeft() {
        return this.left;
    }

    public void setLeft(TicketHeaderContent content) {
        this.left = content;
    }

    public TicketHeaderContent getTop() {
        return this.top;
    }

    public void setTop(TicketHeaderContent content) {
        this.top = content;
    }

    public TicketHeaderContent getBottom() {
        return this.bottom;
    }

    public void setBottom(TicketHeaderContent content) {
        this.bottom = content;
    }

    public TicketHeaderContent getRight() {
        return this.right;
    }

    public void setRight(TicketHeaderContent content) {
        this.right = content;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null slots, so an empty compilation can still be hashed.
        return Objects.hash(this.background, this.left, this.top, this.bottom, this.right);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TicketHeaderCompilation other = (TicketHeaderCompilation) obj;
        // The comparison goes slot by slot through each content class's equals, so contents of
        // different classes never match, even with the same colour.
        return Objects.equals(this.background, other.background) && Objects.equals(this.left, other.left)
                && Objects.equals(this.top, other.top) && Objects.equals(this.bottom, other.bottom)
                && Objects.equals(this.right, other.right);
    }
}
