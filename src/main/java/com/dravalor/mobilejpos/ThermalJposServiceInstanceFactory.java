/*
 * Lets the JavaPOS loader create service instances by passing each request on to a new
 * ServiceInstanceFactory.
 */
package com.dravalor.mobilejpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class ThermalJposServiceInstanceFactory
                                        implements JposServiceInstanceFactory {
    public ThermalJposServiceInstanceFactory() {
    }
    public JposServiceInstance createInstance(String logicalName, JposEntry entry)
                                                        throws JposException {
        // A new delegate is made per call; the logical name and entry pass through unchanged, and
        // its exceptions propagate.
        return new ServiceInstanceFactory().createInstance(logicalName, entry);
    }
}
