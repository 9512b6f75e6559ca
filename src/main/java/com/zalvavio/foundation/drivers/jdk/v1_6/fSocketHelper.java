/*
 * Declares no members, so all behaviour comes from the v1_5 class.
 */
package com.zalvavio.foundation.drivers.jdk.v1_6;

public class fSocketHelper extends com.zalvavio.foundation.drivers.jdk.v1_5.fSocketHelper
{
}
