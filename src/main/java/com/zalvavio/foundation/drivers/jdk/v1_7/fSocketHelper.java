/*
 * Declares no members, so all behaviour comes from the v1_6 class.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

public class fSocketHelper extends com.zalvavio.foundation.drivers.jdk.v1_6.fSocketHelper
{
}
