/**
 * Type of the factory object that MediaPlayerFactory holds.
 */
interface FactoryBase
{
}
