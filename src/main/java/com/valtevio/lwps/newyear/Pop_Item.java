package com.valtevio.lwps.newyear;

/**
 * An item that pops. The engine keeps a list of them but uses none yet.
 */
class Pop_Item {
}
