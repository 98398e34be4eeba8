// Stand-in for the spotlight library's listener (f.a.a.a, obfuscated, not served): shown (a) and
// dismissed (b).
package f.a.a.a;

public interface e_2 {
	void a(f_2 showcase);

	void b(f_2 showcase);
}
