/*
 * Declares no members, so all behaviour comes from the v1_7 class.
 */
package com.zalvavio.foundation.drivers.jdk.v1_8;

public class fSocketHelper extends com.zalvavio.foundation.drivers.jdk.v1_7.fSocketHelper
{
}
