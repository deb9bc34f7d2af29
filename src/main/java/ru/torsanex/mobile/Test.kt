/*
 * Declares class Test, which has no members or behaviour.
 */
package ru.torsanex.mobile

class Test
