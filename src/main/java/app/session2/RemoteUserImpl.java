/*
 * Empty marker type for the impls that RemoteUser delegates to.
 */
package app.session2;

interface RemoteUserImpl {
}
