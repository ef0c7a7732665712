/*
 * An empty public class with no fields or methods.
 */
package au.com.evrevex.utils;

public class ImageHelper
{
}
