/*
 * Base class of processor configs; Jackson stores the fully qualified subclass name in the
 * ProcessorConfigType property to choose the subclass.
 */
package almerix.service.delivery;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "ProcessorConfigType")
public class ProcessorConfig {

}
