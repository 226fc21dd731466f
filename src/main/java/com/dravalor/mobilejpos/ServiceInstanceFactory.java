/*
 * Builds a POS printer or cash drawer service object from a JposEntry, chosen by its
 * deviceCategory property. Each call copies the entry's properties into one static JposSettings
 * object, passes that object to the new service and records the service in a static table keyed by
 * logical name. Any failure during construction, including an unknown category, is reported as
 * JPOS_E_NOSERVICE.
 */
package com.dravalor.mobilejpos;

import java.util.Hashtable;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class ServiceInstanceFactory implements JposServiceInstanceFactory
{
  // device types
  public static final int DEVICE_TYPE_POSPRINTER = 1;
  public static final int DEVICE_TYPE_CASHDRAWER = 2;
  
  /**
   * Created lazily on the first call and then reused. Each later call overwrites its fields before
   * the next service is constructed.
   */
  private static JposSettings jposSettings = null;


  public JposServiceInstance createInstance(String logicalName,
                                 JposEntry entry)
                                 throws JposException
  {
    // look up an already existing service instance
    JposServiceInstance existingService = (JposServiceInstance)this.existingInstances.get(logicalName);

    // the entry must name a service class
    if(!entry.hasPropertyWithName("serviceClass"))
    {
      // Thrown before the try block, so it reaches the caller unwrapped with its own message.
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
    }

    JposServiceInstance rService = null;
    try
    {
      // one settings object is shared by all created services
      if(jposSettings == null) {
    	  jposSettings = new JposSettings();
      }
    	
      jposSettings.setDeviceCategory((String)entry.getPropertyValue("deviceCategory"));
      jposSettings.setDeviceClassName((String)entry.getPropertyValue("deviceClassName"));
      jposSettings.setLogicalDeviceName((String)entry.getPropertyValue("logicalName"));
      jposSettings.setProductDescription((String)entry.getPropertyValue("productDescription"));
      jposSettings.setProductName((String)entry.getPropertyValue("productName"));
      jposSettings.setPortName((String)entry.getPropertyValue("portName"));
      jposSettings.setPortSettings((String)entry.getPropertyValue("portSettings"));
      // A property that is absent or not a Long can fail here with a ClassCastException; the catch
      // below turns that into JposException.
      jposSettings.setStatusTimeDelay((Long)entry.getPropertyValue("statusTimeDelay"));
      
      if(jposSettings.getDeviceCategory().equals("POSPrinter"))
        rService = new POSPrinterService(jposSettings);
      else if(jposSettings.getDeviceCategory().equals("CashDrawer"))
      {
        // The pin and pulse timings are set only for cash drawers; for printers these fields keep
        // whatever an earlier call stored.
        jposSettings.setPinNo((Long)entry.getPropertyValue("PinNo"));
        jposSettings.setPulseOnTime((Long)entry.getPropertyValue("PulseOnTime"));
        jposSettings.setPulseOffTime((Long)entry.getPropertyValue("PulseOffTime"));
        rService = new CashDrawerService(jposSettings);
      }
      else
        throw new JposException(JposConst.JPOS_E_NOSERVICE, "The device category is neither POSPrinter nor CashDrawer");
    }
    catch (Exception e)
    {
      // This also catches the JposException thrown for an unknown category, so the caller sees
      // this generic message instead.
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
    }

    // add the created service instance to the table
    this.existingInstances.put(logicalName, rService);

    // Registering under an existing logical name replaces the earlier entry. Hashtable rejects a
    // null logicalName with a NullPointerException.
    return rService;
  }

  // Hashtable of already existing service instances
  private static Hashtable existingInstances = new Hashtable();
}
