/*
 * Class built from an EnvironmentInfo that declares no members and has no body.
 */
package one.adconnection.sdk.internal

class EnvironmentGuard(environmentInfo: EnvironmentInfo)
