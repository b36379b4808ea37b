/*
 * An empty final class that declares no members or behaviour.
 */
package cn.dradaria.upgrade;

public final class Manifest
{
}
