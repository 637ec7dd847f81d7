/*
 * Stand-in for the injection framework's marker (not served by any registry here): a type whose
 * instances may be copied. No member of it is called in this program.
 */
package com.guicedee.guicedinjection.representations;

public interface ICopyable<J>
{
}
