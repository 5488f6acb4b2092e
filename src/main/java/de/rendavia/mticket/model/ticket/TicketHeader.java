package de.rendavia.mticket.model.ticket;

/**
 * <p>
 * This model describes layout and stuff-to-display for header part of the ticket.
 * It is dependent of the rest of the template, therefore not useful alone.
 */
public class TicketHeader {

    /**
     * Default used until setWarnTime is called.
     */
    private int warn_time = 120;
    /**
     * compilation for the "warning" state
     */
    private TicketHeaderCompilation warn;

    /*
     * Header elements which are always visible
     */
    private TicketHeaderCompilation global;

    /*
     * Header elements for each ticket state
     */
    private TicketHeaderCompilation valid = null;
    private TicketHeaderCompilation invalid = null;
    private TicketHeaderCompilation future = null;

    /**
     * creates a new TicketHeader
     */
    public TicketHeader() {

    }

    public int getWarnTime() {
        return this.warn_time;
    }

    /**
     * warn-time setter
     * sets the warn-time value
     * @param time warn-time value
     */
    public void setWarnTime(int time) {
        this.warn_time = time;
    }

    public TicketHeaderCompilation getGlobalCompilation() {
        return this.global;
    }

    /**
     * setter for global state of the template header
     * @param compilation TicketHeaderCompilation object
     */
    public void setGlobalCompilation(TicketHeaderCompilation compilation) {
        this.global = compilation;
    }

    public TicketHeaderCompilation getValidCompilation() {
        return this.valid;
    }

    /**
     * valid compilation setter
     * sets the valid compilation
     * @param compilation TicketHeaderCompilation object
     */
    public void setValidCompilation(TicketHeaderCompilation compilation) {
        this.valid = compilation;
    }

    /**
     * @return the warn compilation
     */
    public TicketHeaderCompilation getWarnCompilation() {
        // May be null. TicketHeaderContentCountUp.ipsiHeaderHack creates this compilation when it
        // is missing.
        return warn;
    }

    /**
     * warn compilation setter
     * sets the warn compilation
     * @param compilation TicketHeaderCompilation object which has to show at warning time points
     */
    public void setWarnCompilation(TicketHeaderCompilation compilation) {
        this.warn = compilation;
    }

    public TicketHeaderCompilation getFutureCompilation() {
        return this.future;
    }

    /**
     * future compilation setter
     * sets the future compilation
     * @param compilation TicketHeaderCompilation object which has to show until ticket gets valid
     */
    public void setFutureCompilation(TicketHeaderCompilation compilation) {
        this.future = compilation;
    }

    public TicketHeaderCompilation getInvalidCompilation() {
        return this.invalid;
    }

    /**
     * invalid compilation setter
     * sets the invalid compilation
     * @param compilation TicketHeaderCompilation object which has to show at invalid time points
     */
    public void setInvalidCompilation(TicketHeaderCompilation compilation) {
        this.invalid = compilation;
    }

    /**
     * This will determine whether or not to show the whole header for all states.
     *
     * @return The state of whether or not this header has any data in it.
     */
    public boolean isEmpty() {
        // warn_time is ignored here, so a header holding only a warn time still counts as empty.
        return (this.global == null)
                && (this.valid == null) && (this.warn == null) && (this.future == null)
                && (this.invalid == null);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, so equal headers hash alike. With
        // every compilation null and warn_time 120: 31^6 = 887503681, plus 120, gives 887503801.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.future == null) ? 0 : this.future.hashCode());
        result = prime * result + ((this.global == null) ? 0 : this.global.hashCode());
        result = prime * result + ((this.invalid == null) ? 0 : this.invalid.hashCode());
        result = prime * result + ((this.valid == null) ? 0 : this.valid.hashCode());
        result = prime * result + ((this.warn == null) ? 0 : this.warn.hashCode());
        result = prime * result + this.warn_time;
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass is used instead of instanceof, so an instance of a subclass never equals a
        // plain TicketHeader.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TicketHeader other = (TicketHeader) obj;
        // Each compilation is compared with its own equals, and two nulls count as equal.
        if (this.future == null) {
            if (other.future != null) {
                return false;
            }
        } else if (!this.future.equals(other.future)) {
            return false;
        }
        if (this.global == null) {
            if (other.global != null) {
                return false;
            }
        } else if (!this.global.equals(other.global)) {
            return false;
        }
        if (this.invalid == null) {
            if (other.invalid != null) {
                return false;
            }
        } else if (!this.invalid.equals(other.invalid)) {
            return false;
        }
        if (this.valid == null) {
            if (other.valid != null) {
                return false;
            }
        } else if (!this.valid.equals(other.valid)) {
            return false;
        }
        if (this.warn == null) {
            if (other.warn != null) {
                return false;
            }
        } else if (!this.warn.equals(other.warn)) {
            return false;
        }
        if (this.warn_time != other.warn_time) {
            return false;
        }
        return true;
    }


}
