package valvirel.core.tainting;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The range arithmetic of the builder operations: a copy that outruns its source clears the rest
 * of its range, an insert shifts the tail right before filling the gap, a delete shifts it left and
 * clears the freed end; a taint array of another length is reallocated and returned.
 */
class TaintBackendTest {
    private static final TaintData A = taint("a"), B = taint("b"), C = taint("c"), D = taint("d");

    private static TaintData taint(String label) {
        return new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.fromLabel(label));
    }

    @Test
    void copyClearsWhatItsSourceDoesNotCoverAndReallocatesToTheNewLength() {
        TaintData[] dest = {D, D, D, D};
        assertNull(TaintBackend.copy(new TaintData[] {A, B}, 1, dest, 1, 3, 4));
        assertArrayEquals(new TaintData[] {D, B, null, null}, dest);

        TaintData[] grown = TaintBackend.copy(new TaintData[] {A, B}, 0, dest, 4, 2, 6);
        assertArrayEquals(new TaintData[] {D, B, null, null, A, B}, grown);
    }

    @Test
    void insertShiftsTheTailRightAndFillsTheGap() {
        TaintData[] dest = {A, B, C, null, null, null};
        assertNull(TaintBackend.insert(new TaintData[] {D, D}, 0, dest, 1, 2, 6));
        assertArrayEquals(new TaintData[] {A, D, D, B, C, null}, dest);
    }

    @Test
    void deleteShiftsTheTailLeftAndClearsTheEnd() {
        TaintData[] taint = {A, B, C, D, A};
        assertNull(TaintBackend.delete(taint, 1, 2, 5));
        assertArrayEquals(new TaintData[] {A, D, A, null, null}, taint);
        assertSame(taint, TaintBackend.resize(taint, 5));
    }
}
