/* Stand-in for the Paper server API (not part of the plug-in): only the members the plug-in and the stand-in server use. */
package org.bukkit.attribute;

/** An entity's value of one attribute. */
public interface AttributeInstance {

    double getValue();
}
