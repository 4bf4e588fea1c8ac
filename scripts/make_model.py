"""Writes a stand-in whisper.cpp model (legacy ggml format, tiny.en token layout) with random
weights, so its text is meaningless. Usage: python3 scripts/make_model.py OUT_PATH"""
import random, struct, sys

V, ACTX, TCTX, MELS, S = 51864, 1500, 448, 80, 8
rnd = random.Random(1234)
out = open(sys.argv[1], "wb")
i32 = lambda *v: out.write(struct.pack("<%di" % len(v), *v))

i32(0x67676D6C, V, ACTX, S, 1, 1, TCTX, S, 1, 1, MELS, 1)  # magic, hparams, ftype f16
i32(MELS, 201)
out.write(struct.pack("<%df" % (MELS * 201), *(rnd.random() * 0.02 for _ in range(MELS * 201))))

# 50256 text tokens as in tiny.en (the special ones are added by whisper.cpp); 220 is " ".
def word(i):
  s = ""
  while True:
    s, i = s + chr(97 + i % 26), i // 26
    if not i: return s
i32(50256)
for i in range(50256):
  t = b" " if i == 220 else (" " * (i % 2) + word(i)).encode()
  i32(len(t)); out.write(t)

def tensor(name, *shape, f16=False):
  n = 1
  for d in shape: n *= d
  i32(len(shape), len(name), int(f16), *reversed(shape)); out.write(name.encode())
  out.write(struct.pack("<%d%s" % (n, "e" if f16 else "f"), *(rnd.gauss(0, 0.02) for _ in range(n))))

tensor("encoder.positional_embedding", ACTX, S)
tensor("encoder.conv1.weight", S, MELS, 3, f16=True)
tensor("encoder.conv1.bias", S, 1)
tensor("encoder.conv2.weight", S, S, 3, f16=True)
tensor("encoder.conv2.bias", S, 1)
tensor("encoder.ln_post.weight", S); tensor("encoder.ln_post.bias", S)
tensor("decoder.positional_embedding", TCTX, S)
tensor("decoder.token_embedding.weight", V, S, f16=True)
tensor("decoder.ln.weight", S); tensor("decoder.ln.bias", S)
for p, attns in (("encoder.blocks.0.", ("attn",)), ("decoder.blocks.0.", ("attn", "cross_attn"))):
  tensor(p + "mlp_ln.weight", S); tensor(p + "mlp_ln.bias", S)
  tensor(p + "mlp.0.weight", 4 * S, S, f16=True); tensor(p + "mlp.0.bias", 4 * S)
  tensor(p + "mlp.2.weight", S, 4 * S, f16=True); tensor(p + "mlp.2.bias", S)
  for a in attns:
    tensor(p + a + "_ln.weight", S); tensor(p + a + "_ln.bias", S)
    for m in ("query", "key", "value", "out"):
      tensor("%s%s.%s.weight" % (p, a, m), S, S, f16=True)
      if m != "key": tensor("%s%s.%s.bias" % (p, a, m), S)
out.close()
