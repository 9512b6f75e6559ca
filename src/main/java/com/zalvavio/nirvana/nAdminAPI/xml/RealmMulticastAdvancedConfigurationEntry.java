package com.zalvavio.nirvana.nAdminAPI.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for RealmMulticastAdvancedConfigurationEntry complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RealmMulticastAdvancedConfigurationEntry">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="ACKmode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="KeepAliveInterval" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="PacketTTL" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="TrafficClass" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="FlusherInterval" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="AckWindowsize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="UnackedWindowsize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="PacketSize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="ReceiverOutstandingPacketSize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="SenderOutstandingPacketSize" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="PeakDetectionRate" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RealmMulticastAdvancedConfigurationEntry")
public class RealmMulticastAdvancedConfigurationEntry {

    /**
     * The collapsing adapter trims the value and folds internal runs of whitespace to one space
     * when reading, so " ACK-WINDOW " reads as "ACK-WINDOW".
     */
    @XmlAttribute(name = "ACKmode")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String acKmode;
    @XmlAttribute(name = "KeepAliveInterval")
    protected Long keepAliveInterval;
    @XmlAttribute(name = "PacketTTL")
    protected Long packetTTL;
    @XmlAttribute(name = "TrafficClass")
    protected Long trafficClass;
    @XmlAttribute(name = "FlusherInterval")
    protected Long flusherInterval;
    @XmlAttribute(name = "AckWindowsize")
    protected Long ackWindowsize;
    @XmlAttribute(name = "UnackedWindowsize")
    protected Long unackedWindowsize;
    @XmlAttribute(name = "PacketSize")
    protected Long packetSize;
    @XmlAttribute(name = "ReceiverOutstandingPacketSize")
    protected Long receiverOutstandingPacketSize;
    @XmlAttribute(name = "SenderOutstandingPacketSize")
    protected Long senderOutstandingPacketSize;
    @XmlAttribute(name = "PeakDetectionRate")
    protected Long peakDetectionRate;

    /**
     * Gets the value of the acKmode property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getACKmode() {
        // A null field means the attribute was absent, and the default is supplied here instead.
        // The field still stays null, so marshalling leaves the attribute out rather than writing
        // the default.
        if (acKmode == null) {
            return "ACK-WINDOW";
        } else {
            return acKmode;
        }
    }

    /**
     * Sets the value of the acKmode property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setACKmode(String value) {
        this.acKmode = value;
    }

    /**
     * Gets the value of the keepAliveInterval property.
     * 
     */
    public long getKeepAliveInterval() {
        // Every long getter follows the same rule: null gives the fixed default, and setting null
        // brings the default back. Getter results cannot tell an explicit value from a default.
        if (keepAliveInterval == null) {
            return 1000L;
        } else {
            // Auto-unboxing of a non-null Long; this cannot throw, because the null case was
            // handled above.
            return keepAliveInterval;
        }
    }

    /**
     * Sets the value of the keepAliveInterval property.
     * 
     */
    public void setKeepAliveInterval(Long value) {
        this.keepAliveInterval = value;
    }

    /**
     * Gets the value of the packetTTL property.
     * 
     */
    public long getPacketTTL() {
        if (packetTTL == null) {
            return 1L;
        } else {
            return packetTTL;
        }
    }

    /**
     * Sets the value of the packetTTL property.
     * 
     */
    public void setPacketTTL(Long value) {
        this.packetTTL = value;
    }

    /**
     * Gets the value of the trafficClass property.
     * 
     */
    public long getTrafficClass() {
        if (trafficClass == null) {
            return 16L;
        } else {
            return trafficClass;
        }
    }

    /**
     * Sets the value of the trafficClass property.
     * 
     */
    public void setTrafficClass(Long value) {
        this.trafficClass = value;
    }

    /**
     * Gets the value of the flusherInterval property.
     * 
     */
    public long getFlusherInterval() {
        if (flusherInterval == null) {
            return 10L;
        } else {
            return flusherInterval;
        }
    }

    /**
     * Sets the value of the flusherInterval property.
     * 
     */
    public void setFlusherInterval(Long value) {
        this.flusherInterval = value;
    }

    /**
     * Gets the value of the ackWindowsize property.
     * 
     */
    public long getAckWindowsize() {
        if (ackWindowsize == null) {
            return 500L;
        } else {
            return ackWindowsize;
        }
    }

    /**
     * Sets the value of the ackWindowsize property.
     * 
     */
    public void setAckWindowsize(Long value) {
        this.ackWindowsize = value;
    }

    /**
     * Gets the value of the unackedWindowsize property.
     * 
     */
    public long getUnackedWindowsize() {
        if (unackedWindowsize == null) {
            return 9000L;
        } else {
            return unackedWindowsize;
        }
    }

    /**
     * Sets the value of the unackedWindowsize property.
     * 
     */
    public void setUnackedWindowsize(Long value) {
        this.unackedWindowsize = value;
    }

    /**
     * Gets the value of the packetSize property.
     * 
     */
    public long getPacketSize() {
        if (packetSize == null) {
            // The default here is 1450 per packet. The adapter buffer default in the basic entry
            // is 1450000, exactly 1000 times this.
            return 1450L;
        } else {
            return packetSize;
        }
    }

    /**
     * Sets the value of the packetSize property.
     * 
     */
    public void setPacketSize(Long value) {
        this.packetSize = value;
    }

    /**
     * Gets the value of the receiverOutstandingPacketSize property.
     * 
     */
    public long getReceiverOutstandingPacketSize() {
        if (receiverOutstandingPacketSize == null) {
            // The receiver and sender defaults share the value 20000; change them together if they
            // are meant to stay equal.
            return 20000L;
        } else {
            return receiverOutstandingPacketSize;
        }
    }

    /**
     * Sets the value of the receiverOutstandingPacketSize property.
     * 
     */
    public void setReceiverOutstandingPacketSize(Long value) {
        this.receiverOutstandingPacketSize = value;
    }

    /**
     * Gets the value of the senderOutstandingPacketSize property.
     * 
     */
    public long getSenderOutstandingPacketSize() {
        if (senderOutstandingPacketSize == null) {
            return 20000L;
        } else {
            return senderOutstandingPacketSize;
        }
    }

    /**
     * Sets the value of the senderOutstandingPacketSize property.
     * 
     */
    public void setSenderOutstandingPacketSize(Long value) {
        this.senderOutstandingPacketSize = value;
    }

    /**
     * Gets the value of the peakDetectionRate property.
     * 
     */
    public long getPeakDetectionRate() {
        if (peakDetectionRate == null) {
            return 100L;
        } else {
            return peakDetectionRate;
        }
    }

    /**
     * Sets the value of the peakDetectionRate property.
     * 
     */
    public void setPeakDetectionRate(Long value) {
        this.peakDetectionRate = value;
    }

}
