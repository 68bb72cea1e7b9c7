/**
 * Package-private class implementing FactoryBase with no members of its own.
 */
class InputHandler implements FactoryBase
{
}
