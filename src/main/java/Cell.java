/** An entry of SoftKeyMenu's cell table, which it only allocates. */
final class Cell {
}
