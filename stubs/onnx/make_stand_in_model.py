#!/usr/bin/python3
"""Makes a STAND-IN model for src/main/assets/sybevex_ai/sybevex_powerline_guidance_640.onnx.

It replaces the real trained WIDE student (YOLOv8-seg layout), which is not in the repository.
It has the real tensor names and shapes and computes its outputs from the picture with a few
plain ops, so what it finds follows the frame:
  - a vertical bar that stands out from the rest of its rows (dark or bright) -> target_pole (2), scored by
    its share of the picture's height (letterbox rows of grey 114 left out)
  - a thin near-horizontal line that differs from the pixels above and below -> route_wire_to_target (0)
input  images  float32 [1,3,640,640] (RGB, CHW, 0..1)
output output0 float32 [1,41,8400]   cx, cy, w, h (model pixels), 5 class scores, 32 mask coefficients
output output1 float32 [1,32,160,160] mask prototypes
Anchors 0..79 are one per 8-px column strip (poles), 80..159 one per 8-px row strip (wires);
the rest are zero. Run with Debian's python3-onnx:  /usr/bin/python3 stubs/onnx/make_stand_in_model.py
"""
import os

import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper, save

CELLS = 80  # 640 / 8
nodes = []
inits = []


def const(name, value):
    if any(t.name == name for t in inits):
        return name
    inits.append(numpy_helper.from_array(np.asarray(value, dtype=np.float32), name))
    return name


def const_i64(name, value):
    inits.append(numpy_helper.from_array(np.asarray(value, dtype=np.int64), name))
    return name


def op(kind, inputs, name, **attrs):
    nodes.append(helper.make_node(kind, inputs, [name], name=name, **attrs))
    return name


def soft_mask(contrast, pool, prefix):
    """Max-pooled contrast -> 0..1 'something is here' per cell."""
    pooled = op("MaxPool", [contrast], prefix + "_pool", kernel_shape=[pool, pool], strides=[pool, pool])
    shifted = op("Sub", [pooled, const("threshold", 0.12)], prefix + "_shift")
    return op("Sigmoid", [op("Mul", [shifted, const("slope", 40.0)], prefix + "_scaled")], prefix + "_mask")


def anchors(cells, prefix, extent="one"):
    """cells [1,1,80 along,80 across] -> per across-strip score, centres and sizes as [1,1,80].
    The score is the object's share of extent, the picture's share of the input along the strips."""
    occupancy = op("ReduceMean", [cells], prefix + "_occ", axes=[2], keepdims=1)  # [1,1,1,80]
    local_max = op("MaxPool", [occupancy], prefix + "_lmax", kernel_shape=[1, 9], pads=[0, 4, 0, 4])
    peak = op("Cast", [op("Equal", [occupancy, local_max], prefix + "_eq")], prefix + "_peak", to=TensorProto.FLOAT)
    share = op("Min", [op("Div", [occupancy, extent], prefix + "_div"), "one"], prefix + "_share")
    score = op("Mul", [share, peak], prefix + "_score")
    # strips of the same object within +-7 strips give the object's width and centre
    present = op("Cast", [op("Greater", [occupancy, const("present", 0.3)], prefix + "_gt")], prefix + "_present",
                 to=TensorProto.FLOAT)
    window = dict(kernel_shape=[1, 15], pads=[0, 7, 0, 7], count_include_pad=1)
    count = op("AveragePool", [present], prefix + "_count", **window)
    weighted = op("AveragePool", [op("Mul", [present, "across_pos"], prefix + "_pw")], prefix + "_wsum", **window)
    across_centre = op("Div", [weighted, op("Add", [count, "eps"], prefix + "_count_e")], prefix + "_xc")
    across_size = op("Mul", [count, const("window_px", 15 * 8.0)], prefix + "_xs")
    along_sum = op("ReduceMean", [op("Mul", [cells, "along_pos"], prefix + "_ay")], prefix + "_asum", axes=[2], keepdims=1)
    along_centre = op("Div", [along_sum, op("Add", [occupancy, "eps"], prefix + "_occ_e")], prefix + "_ac")
    along_size = op("Mul", [occupancy, const("full_px", 640.0)], prefix + "_as")
    flat = lambda t: op("Reshape", [t, "row_shape"], t + "_row")
    return [flat(t) for t in (score, across_centre, across_size, along_centre, along_size)]


const("eps", 1e-6)
const("one", 1.0)
const("across_pos", ((np.arange(CELLS) + 0.5) * 8).reshape(1, 1, 1, CELLS))
const("along_pos", ((np.arange(CELLS) + 0.5) * 8).reshape(1, 1, CELLS, 1))
const_i64("row_shape", [1, 1, CELLS])
const("zeros", np.zeros((1, 1, CELLS)))
const_i64("coef_shape", [1, 32, CELLS])

gray = op("ReduceMean", ["images"], "gray", axes=[1], keepdims=1)  # [1,1,640,640]
# pole: differs from its row's mean (letterbox rows are uniform, so they give nothing)
row_mean = op("ReduceMean", [gray], "row_mean", axes=[3], keepdims=1)
pole_contrast = op("Abs", [op("Sub", [gray, row_mean], "pole_diff")], "pole_contrast")
# wire: differs from the pixels 4 above AND 4 below (an edge differs on one side only)
up = np.zeros((1, 1, 9, 1), np.float32); up[0, 0, 4, 0] = 1; up[0, 0, 0, 0] = -1
down = np.zeros((1, 1, 9, 1), np.float32); down[0, 0, 4, 0] = 1; down[0, 0, 8, 0] = -1
conv = dict(pads=[4, 0, 4, 0])
diff_up = op("Abs", [op("Conv", [gray, const("k_up", up)], "conv_up", **conv)], "diff_up")
diff_down = op("Abs", [op("Conv", [gray, const("k_down", down)], "conv_down", **conv)], "diff_down")
wire_contrast = op("Min", [diff_up, diff_down], "wire_contrast")

# picture rows: not all letterbox grey (114); a pole is scored over the picture's height, not the padded input's
padding = op("Abs", [op("Sub", [gray, const("letterbox", 114 / 255.0)], "pad_diff")], "pad_dev")
picture_rows = op("Cast", [op("Greater", [op("ReduceMax", [padding], "row_dev", axes=[3], keepdims=1), const("pad_tol", 0.01)],
                              "row_gt")], "picture_rows", to=TensorProto.FLOAT)  # [1,1,640,1]
picture_cells = op("MaxPool", [picture_rows], "picture_cells", kernel_shape=[8, 1], strides=[8, 1])
picture_height = op("Max", [op("ReduceMean", [picture_cells], "picture_share", axes=[2], keepdims=1), "eps"], "picture_height")

pole_cells = soft_mask(pole_contrast, 8, "pole")  # [1,1,80 rows,80 cols]
wire_cells = op("Transpose", [soft_mask(wire_contrast, 8, "wire")], "wire_t", perm=[0, 1, 3, 2])
p_score, p_cx, p_w, p_cy, p_h = anchors(pole_cells, "p", picture_height)
w_score, w_cy, w_h, w_cx, w_w = anchors(wire_cells, "w")


def coefficients(channel, name):
    base = np.zeros((1, 32, 1), np.float32); base[0, channel, 0] = 10.0
    return op("Expand", [const(name + "_base", base), "coef_shape"], name)


pole_block = op("Concat", [p_cx, p_cy, p_w, p_h, "zeros", "zeros", p_score, "zeros", "zeros",
                           coefficients(0, "p_coef")], "pole_block", axis=1)
wire_block = op("Concat", [w_cx, w_cy, w_w, w_h, w_score, "zeros", "zeros", "zeros", "zeros",
                           coefficients(1, "w_coef")], "wire_block", axis=1)
blocks = op("Concat", [pole_block, wire_block], "blocks", axis=2)  # [1,41,160]
op("Pad", [blocks, const_i64("det_pads", [0, 0, 0, 0, 0, 8400 - 2 * CELLS])], "output0")

# prototypes: channel 0 pole cells, channel 1 wire cells, both at 160x160; positive where present
half = const("half", 0.5)
proto_pole = op("Sub", [soft_mask(pole_contrast, 4, "pole4"), half], "proto_pole")
proto_wire = op("Sub", [soft_mask(wire_contrast, 4, "wire4"), half], "proto_wire")
protos = op("Concat", [proto_pole, proto_wire], "protos", axis=1)
op("Pad", [protos, const_i64("proto_pads", [0, 0, 0, 0, 0, 30, 0, 0])], "output1")

graph = helper.make_graph(
    nodes, "sybevex_stand_in_640",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 41, 8400]),
     helper.make_tensor_value_info("output1", TensorProto.FLOAT, [1, 32, 160, 160])],
    inits,
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], producer_name="stubs/onnx stand-in")
model.ir_version = 7
checker.check_model(model)
out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../src/main/assets/sybevex_ai",
                   "sybevex_powerline_guidance_640.onnx")
save(model, os.path.normpath(out))
print(os.path.normpath(out), os.path.getsize(out), "bytes")
